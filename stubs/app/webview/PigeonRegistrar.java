// Stand-in for the webview plugin's pigeon registrar (messenger, instance manager and codec of its proxy APIs).
package app.webview;

import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class PigeonRegistrar {
    public final InstanceManager instanceManager = new InstanceManager();
    public final BinaryMessenger messenger;
    public final MessageCodec<Object> codec = new ProxyApiCodec();

    public PigeonRegistrar(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sends an object that the instance manager holds as tag 128 and its identifier. The Android
     * objects of a WebViewClient event are added to the instance manager the first time they are
     * sent.
     */
    private final class ProxyApiCodec extends EnumMessageCodec {
        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            boolean eventObject = value instanceof WebView || value instanceof Message
                    || value instanceof SslErrorHandler || value instanceof SslError
                    || value instanceof WebResourceRequest || value instanceof WebResourceError
                    || value instanceof WebResourceResponse;
            if (value == null || !(eventObject || instanceManager.containsInstance(value))) {
                super.writeValue(stream, value);
                return;
            }
            Long identifier = instanceManager.getIdentifierForStrongReference(value);
            // The plugin's codec first calls the matching proxy API's pigeon_newInstance, so the
            // Dart side receives the object. Here the object only enters the instance manager, and
            // nothing is sent to Dart.
            if (identifier == null) identifier = instanceManager.addHostCreatedInstance(value);
            stream.write(128);
            writeValue(stream, identifier);
        }

        @Override
        public Object readValueOfType(byte type, ByteBuffer buffer) {
            if (type == (byte) 128) return instanceManager.getInstance((Long) readValue(buffer));
            return super.readValueOfType(type, buffer);
        }
    }
}
