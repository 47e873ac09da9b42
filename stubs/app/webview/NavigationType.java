// Stand-in for the webview plugin's NavigationType enum (webview_flutter_android pigeon code).
package app.webview;

public enum NavigationType {
    LINK(0), RELOAD(1), BACK_FORWARD(2), OTHER(3);

    public final int code;

    NavigationType(int code) {
        this.code = code;
    }
}
