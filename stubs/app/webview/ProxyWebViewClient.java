// Stand-in for the webview plugin's WebViewClient proxy (forwards WebViewClient events to Dart).
package app.webview;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Forwards four WebViewClient callbacks by packing the view, both arguments and a kind number from
 * 0 to 3 into a CallbackTask, which it passes to the registrar's runOnMainThread.
 */
public class ProxyWebViewClient extends WebViewClient {
    /** The proxy API that this client belongs to. */
    public static final class ProxyApi {
        public final PigeonRegistrar pigeonRegistrar;

        public ProxyApi(PigeonRegistrar pigeonRegistrar) {
            this.pigeonRegistrar = pigeonRegistrar;
        }
    }

    public final ProxyApi proxyApi;

    public ProxyWebViewClient(PigeonRegistrar registrar) {
        this.proxyApi = new ProxyApi(registrar);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        proxyApi.pigeonRegistrar.runOnMainThread(new CallbackTask(this, view, dontResend, resend, 0));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        proxyApi.pigeonRegistrar.runOnMainThread(new CallbackTask(this, view, handler, error, 1));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        proxyApi.pigeonRegistrar.runOnMainThread(new CallbackTask(this, view, request, error, 2));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        proxyApi.pigeonRegistrar.runOnMainThread(new CallbackTask(this, view, request, errorResponse, 3));
    }
}
