/*
 * Groups a speech recognizer, the intent to start it with and the SDK_INT read when it was made,
 * as three final fields set once in the constructor.
 */
package app.recognition;

import android.content.Intent;
import android.speech.SpeechRecognizer;

/**
 * A recognizer, the intent it listens with and the SDK level it was created on.
 */
public final class RecognizerHandle {
    public final SpeechRecognizer recognizer;
    public final Intent intent;
    public final int sdkInt;

    public RecognizerHandle(SpeechRecognizer recognizer, Intent intent, int sdkInt) {
        this.recognizer = recognizer;
        this.intent = intent;
        this.sdkInt = sdkInt;
    }
}
