// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An in-process loopback in place of the engine. The executor itself is the native side: what it
 * sends reaches handlers set on the Dart side ({@link #getDartSide()}), and what the Dart side sends
 * reaches handlers set on the executor. Delivery runs on the calling thread; each handler and
 * reply callback gets its own read-only copy of the bytes from 0 to the buffer's limit.
 */
public class DartExecutor implements BinaryMessenger {
    private final Side nativeSide = new Side();
    private final Side dartSide = new Side();

    public DartExecutor() {
        nativeSide.peer = dartSide;
        dartSide.peer = nativeSide;
    }

    /** The one addition to the real API: the messenger that plays the Dart UI. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        nativeSide.send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        nativeSide.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        nativeSide.setMessageHandler(channel, handler);
    }

    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) return null;
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private Side peer;

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        /** With no handler on the other side the callback gets a null reply at once. */
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            AtomicBoolean replied = new AtomicBoolean();
            handler.onMessage(copy(message), reply -> {
                if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                if (callback != null) callback.reply(copy(reply));
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
