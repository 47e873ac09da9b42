// Stand-in for the webview plugin's error reporter (logs what its callbacks fail with).
package app.webview;

import android.util.Log;

public final class ErrorReporter {
    /** The last throwable reported, so a test can see it. */
    public static volatile Throwable lastReported;

    public static void report(Throwable t) {
        lastReported = t;
        Log.e("PigeonProxyApiRegistrar", t.getClass().getSimpleName() + ", Message: " + t.getMessage(), t);
    }
}
