// Stand-in for the webview plugin's reply handler of a pigeon event (Dart's reply to a Result).
package app.webview;

import app.pigeon.ErrorUtils;
import io.flutter.plugin.common.BasicMessageChannel;
import java.util.List;
import kotlin.jvm.functions.Function1;

/**
 * A list of more than one entry is an error (code, message, details); any other list is success;
 * anything else, null included, means the Dart side did not answer.
 */
public class PigeonReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    @SuppressWarnings("rawtypes")
    public final Function1 callback;

    @SuppressWarnings("rawtypes")
    public PigeonReplyHandler(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void reply(Object reply) {
        Throwable error = null;
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            if (list.size() > 1) {
                error = new ErrorUtils.PigeonError((String) list.get(0), (String) list.get(1),
                        list.size() > 2 ? list.get(2) : null);
            }
        } else {
            // The plugin's connection error names the channel in its message; this stub names the
            // reply kind instead.
            error = new ErrorUtils.PigeonError("channel-error",
                    "Unable to establish connection on channel (reply kind " + kind + ").", "");
        }
        callback.invoke(new Result(null, error));
    }
}
