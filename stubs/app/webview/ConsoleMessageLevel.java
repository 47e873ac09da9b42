// Stand-in for the webview plugin's ConsoleMessageLevel enum (webview_flutter_android pigeon code).
package app.webview;

public enum ConsoleMessageLevel {
    DEBUG(0), ERROR(1), LOG(2), TIP(3), WARNING(4), UNKNOWN(5);

    public final int code;

    ConsoleMessageLevel(int code) {
        this.code = code;
    }
}
