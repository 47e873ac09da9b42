// Stand-in for the webview plugin's FileChooserMode enum (webview_flutter_android pigeon code).
package app.webview;

public enum FileChooserMode {
    OPEN(0), OPEN_MULTIPLE(1), SAVE(2), UNKNOWN(3);

    public final int code;

    FileChooserMode(int code) {
        this.code = code;
    }
}
