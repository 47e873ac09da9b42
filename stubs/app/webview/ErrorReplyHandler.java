// Stand-in for the webview plugin's reply handler of a pigeon error event (same reading as PigeonReplyHandler).
package app.webview;

import kotlin.jvm.functions.Function1;

public final class ErrorReplyHandler extends PigeonReplyHandler {
    @SuppressWarnings("rawtypes")
    public ErrorReplyHandler(int kind, Function1 callback) {
        super(kind, callback);
    }
}
