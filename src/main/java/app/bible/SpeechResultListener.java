package app.bible;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Recognition callbacks for one session generation; every callback is ignored once the session is
 * released, superseded or no longer busy.
 */
public final class SpeechResultListener implements RecognitionListener {
    public final OfflineSpeechSession session;
    public final int generation;
    public SpeechResultListener(OfflineSpeechSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    public final boolean isActive() {
        OfflineSpeechSession offlineSpeechSession = this.session;
        return !offlineSpeechSession.released && this.generation == offlineSpeechSession.generation && offlineSpeechSession.isBusy();
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
        if (!this.isActive()) {
            return;
        } else {
            OfflineSpeechSession offlineSpeechSession = this.session;
            offlineSpeechSession.recording = false;
            offlineSpeechSession.listening = false;
            offlineSpeechSession.finalizing = true;
            offlineSpeechSession.notifyListener();
            // After speech ends the session switches to finalizing and waits at most 15 seconds
            // for results.
            offlineSpeechSession.scheduleTimeout(offlineSpeechSession.timeoutMillis, new RecognizerTimeoutTask(this, offlineSpeechSession, 1));
        }
    }

    @Override
    public final void onError(int error) {
        if (this.isActive()) {
            this.session.fail(null, error);
        }
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        if (!this.isActive()) {
            return;
        } else {
            CharSequence charSequence = null;
            ArrayList<String> arrayList;
            if ((arrayList = bundle != null ? bundle.getStringArrayList("results_recognition") : null) != null) {
                // Only the first recognition result is used.
                charSequence = (CharSequence) kotlin.collections.CollectionsKt.firstOrNull(arrayList);
            }
            String string = kotlin.text.StringsKt.trim(charSequence != null ? charSequence.toString() : "").toString();
            OfflineSpeechSession offlineSpeechSession = this.session;
            // Empty text does not overwrite the last transcript, but the listener is notified
            // either way.
            if (string.length() > 0) {
                offlineSpeechSession.transcript = string;
            }
            offlineSpeechSession.notifyListener();
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
        if (this.isActive()) {
            OfflineSpeechSession offlineSpeechSession = this.session;
            // Listening starts only if recording is still set; it then gets a 60 second limit.
            if (offlineSpeechSession.recording) {
                offlineSpeechSession.listening = true;
                offlineSpeechSession.scheduleTimeout(60000L, new RecognizerTimeoutTask(this, offlineSpeechSession, 0));
                offlineSpeechSession.notifyListener();
            }
        }
    }

    @Override
    public final void onResults(Bundle bundle) {
        if (!this.isActive()) {
            return;
        } else {
            CharSequence charSequence = null;
            ArrayList<String> arrayList;
            if ((arrayList = bundle != null ? bundle.getStringArrayList("results_recognition") : null) != null) {
                charSequence = (CharSequence) kotlin.collections.CollectionsKt.firstOrNull(arrayList);
            }
            String text = kotlin.text.StringsKt.trim(charSequence != null ? charSequence.toString() : "").toString();
            OfflineSpeechSession offlineSpeechSession = this.session;
            // An empty final result keeps the last partial transcript; if that is empty too, the
            // session fails with code 7.
            if (text.length() > 0) {
                offlineSpeechSession.transcript = text;
            }
            if (offlineSpeechSession.transcript.length() == 0) {
                offlineSpeechSession.fail(null, SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            offlineSpeechSession.recording = false;
            offlineSpeechSession.listening = false;
            offlineSpeechSession.finalizing = false;
            offlineSpeechSession.hasCompleted = true;
            offlineSpeechSession.completedId += 1;
            // Raising the generation before the release makes late callbacks from this recognizer
            // inactive.
            offlineSpeechSession.generation += 1;
            offlineSpeechSession.releaseRecognizer();
            offlineSpeechSession.notifyListener();
            app.webview.ResultCallback callback = offlineSpeechSession.stopCallback;
            // The stop callback is cleared before it is called, so it runs at most once per stop.
            offlineSpeechSession.stopCallback = null;
            if (callback != null) {
                callback.deliver(offlineSpeechSession.buildState());
            }
        }
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }
}
