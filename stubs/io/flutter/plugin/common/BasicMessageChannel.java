// Stand-in for the Flutter embedding's BasicMessageChannel (io.flutter.plugin.common).
package io.flutter.plugin.common;

import android.util.Log;

public final class BasicMessageChannel<T> {
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    /** The loopback delivers on the calling thread, so the task queue is not used. */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * The real channel also has a send(message) overload with no callback; here callers must pass
     * null instead.
     */
    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), r -> reply.reply(codec.encodeMessage(r)));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + name, "Failed to handle message", e);
                reply.reply(null);
            }
        });
    }
}
