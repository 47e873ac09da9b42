// Stand-in for the webview plugin's ResourceErrorKind enum (webview_flutter_android pigeon code).
package app.webview;

public enum ResourceErrorKind {
    HOST_LOOKUP(0), CONNECT(1), TIMEOUT(2), UNKNOWN(3);

    public final int code;

    ResourceErrorKind(int code) {
        this.code = code;
    }
}
