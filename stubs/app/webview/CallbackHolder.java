// Stand-in for the webview plugin's holder of a pigeon_newInstance result callback.
package app.webview;

import kotlin.jvm.functions.Function1;

public final class CallbackHolder {
    @SuppressWarnings("rawtypes")
    public final Function1 callback;

    @SuppressWarnings("rawtypes")
    public CallbackHolder(Function1 callback) {
        this.callback = callback;
    }
}
