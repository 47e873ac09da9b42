// Stand-in for the Flutter embedding's MethodChannel (io.flutter.plugin.common).
package io.flutter.plugin.common;

import android.util.Log;
import java.nio.ByteBuffer;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** A null reply (no handler, or notImplemented on the other side) calls callback.notImplemented(). */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    private void deliver(ByteBuffer reply, Result callback) {
        try {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object result;
            try {
                result = codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
                return;
            }
            callback.success(result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + name, "Failed to handle method call result", e);
        }
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                // The real MethodChannel puts the handler's stack trace into this error reply,
                // through encodeErrorEnvelopeWithStacktrace; this reply carries only the code
                // "error" and the exception message.
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }
}
