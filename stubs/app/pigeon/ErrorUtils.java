// Stand-in for the webview plugin's pigeon error helpers (FlutterError and the failure results).
package app.pigeon;

import app.webview.Result;
import app.webview.StringTriple;
import kotlin.jvm.functions.Function1;

public final class ErrorUtils {
    /** The error of a pigeon call: a code, a message and details. */
    public static final class PigeonError extends RuntimeException {
        public final String code;
        public final Object details;

        public PigeonError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public static void throwStatic(String code, String message, String details) {
        throw new PigeonError(code, message, details);
    }

    /** Hands callback a failure carrying the error that the Dart side replied on channelName. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void wrapResult(StringTriple error, String channelName, Function1 callback) {
        callback.invoke(new Result(null, new PigeonError(error.first, error.second, error.third)));
    }

    /** Hands callback a failure for a channel on which the Dart side did not answer. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void connectionError(String code, String message, String details, String channelName,
            Function1 callback) {
        callback.invoke(new Result(null, new PigeonError(code, message, details)));
    }
}
