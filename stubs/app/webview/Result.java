// Stand-in for the webview plugin's event result (Kotlin's Result as its folded pieces read it).
package app.webview;

public final class Result {
    public final boolean failed;
    public final Object value;
    public final Throwable error;

    /** A success carrying value when error is null, otherwise a failure carrying error. */
    public Result(Object value, Throwable error) {
        this.failed = error != null;
        this.value = error != null ? null : value;
        this.error = error;
    }
}
