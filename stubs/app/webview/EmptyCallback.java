// Stand-in for the webview plugin's no-op event result callback ((Result<Unit>) -> Unit).
package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EmptyCallback implements Function1<Object, Object> {
    public final int kind;
    /** The last result handed to this callback. */
    public volatile Object lastResult;

    public EmptyCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object result) {
        lastResult = result;
        return Unit.INSTANCE;
    }
}
