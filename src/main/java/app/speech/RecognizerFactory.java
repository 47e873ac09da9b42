/*
 * Builds a new on-device SpeechRecognizer on each call, together with a free-form de-DE
 * recognition intent that asks for partial results and offline use, and wraps both with the
 * current SDK level. The factory keeps no reference to what it creates, so the returned handle is
 * the only holder.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.recognition.RecognizerHandle;

/**
 * Creates the on-device recognizer of one session, with its German recognition intent.
 */
public final class RecognizerFactory {
    public final Context context;

    public RecognizerFactory(Context context) {
        this.context = context;
    }

    public final RecognizerHandle createRecognizer() {
        // createOnDeviceSpeechRecognizer exists only from API level 31 on.
        SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return new RecognizerHandle(recognizer, intent, Build.VERSION.SDK_INT);
    }
}
