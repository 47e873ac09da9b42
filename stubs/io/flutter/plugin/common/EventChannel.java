// Stand-in for the Flutter embedding's EventChannel (io.flutter.plugin.common).
package io.flutter.plugin.common;

import android.util.Log;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Dart side sends the method calls "listen" and "cancel" on the channel name; events go back
 * on the same name as success envelopes.
 */
public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * The real EventSink also has error and endOfStream, so a real stream can fail or end; this
     * sink can only send success events.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        // The sink of the current subscription; a sink from an earlier one sends nothing.
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                EventSink sink = new Sink(activeSink);
                if (activeSink.getAndSet(sink) != null) {
                    try {
                        handler.onCancel(null);
                    } catch (RuntimeException e) {
                        Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
                    }
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    activeSink.set(null);
                    Log.e("EventChannel#" + name, "Failed to open event stream", e);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if (call.method.equals("cancel")) {
                if (activeSink.getAndSet(null) == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                try {
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + name, "Failed to close event stream", e);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else {
                reply.reply(null);
            }
        });
    }

    private final class Sink implements EventSink {
        private final AtomicReference<EventSink> activeSink;

        Sink(AtomicReference<EventSink> activeSink) {
            this.activeSink = activeSink;
        }

        @Override
        public void success(Object event) {
            if (activeSink.get() == this) messenger.send(name, codec.encodeSuccessEnvelope(event));
        }
    }
}
