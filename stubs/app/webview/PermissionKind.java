// Stand-in for the webview plugin's PermissionKind enum (webview_flutter_android pigeon code).
package app.webview;

public enum PermissionKind {
    AUDIO_CAPTURE(0), VIDEO_CAPTURE(1), PROTECTED_MEDIA_ID(2), MIDI_SYSEX(3), UNKNOWN(4);

    public final int code;

    PermissionKind(int code) {
        this.code = code;
    }
}
