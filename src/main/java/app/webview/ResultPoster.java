/*
 * Runnable that settles a MethodChannel.Result when run, so the answer goes out on whichever
 * thread runs it. Kind 4 sends the value as success; every other kind reports the value as an
 * error with code "voice_search".
 */
package app.webview;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a channel result on the thread it is posted to: kind 4 with the value as success, kind
 * 5 with the exception as a "voice_search" error.
 */
public final class ResultPoster implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultPoster(int kind, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                result.success(value);
                break;
            default:
                // The value must be an Exception here; its message becomes the error message and
                // the details stay null.
                result.error("voice_search", ((Exception) value).getMessage(), null);
                break;
        }
    }
}
