// Stand-in for the Flutter embedding's StandardMethodCodec (io.flutter.plugin.common).
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A method call is the method name followed by the arguments; an envelope is byte 0 and the result,
 * or byte 1 and the error code, message and details. Values use the message codec's encoding.
 */
public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    private static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
        return ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.nativeOrder());
    }

    /**
     * Unlike the real StandardMethodCodec, which reads from the caller's current position and
     * advances that buffer, decoding here reads a rewound duplicate from position 0.
     */
    private static ByteBuffer fromStart(ByteBuffer message) {
        ByteBuffer buffer = message.duplicate().order(ByteOrder.nativeOrder());
        buffer.rewind();
        return buffer;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return toBuffer(stream);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        ByteBuffer buffer = fromStart(methodCall);
        Object method = messageCodec.readValue(buffer);
        Object arguments = messageCodec.readValue(buffer);
        if (method instanceof String && !buffer.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        messageCodec.writeValue(stream, result);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        messageCodec.writeValue(stream, errorDetails);
        return toBuffer(stream);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        ByteBuffer buffer = fromStart(envelope);
        byte flag = buffer.get();
        if (flag == 0) {
            Object result = messageCodec.readValue(buffer);
            if (!buffer.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = messageCodec.readValue(buffer);
            Object message = messageCodec.readValue(buffer);
            Object details = messageCodec.readValue(buffer);
            if (code instanceof String && (message == null || message instanceof String)
                    && !buffer.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
