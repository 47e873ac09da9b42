/*
 * Routes Android speech recognizer callbacks into the state flags and transcript of an
 * OfflineSpeechSession. Each handler that acts first checks isActive, so callbacks for an earlier
 * generation, a released session or an idle session are ignored. The session goes from recording
 * to listening on ready, then to finalizing with a timeout at end of speech. On results it
 * completes: the generation is bumped, the recognizer released, listeners notified and any pending
 * stop callback answered with the built state. Errors and empty results end in session.fail.
 */
package app.bible;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class SpeechResultListener implements RecognitionListener {
    public final OfflineSpeechSession session;
    /**
     * Generation this recognizer was started for; onResults increments session.generation, so the
     * listener goes inactive as soon as it completes.
     */
    public final int generation;
    public SpeechResultListener(OfflineSpeechSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    public final boolean isActive() {
        return !session.released && this.generation == session.generation && session.isBusy();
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
            session.recording = false;
            session.listening = false;
            session.finalizing = true;
            session.notifyListener();
            // This timeout and the one set in onReadyForSpeech fail the session with
            // ERROR_SPEECH_TIMEOUT if no result ends it first.
            session.scheduleTimeout(session.timeoutMillis, new RecognizerTimeoutTask(this, session, 1));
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
                charSequence = kotlin.collections.CollectionsKt.firstOrNull(arrayList);
            }
            // A blank partial result keeps the previous transcript, but listeners are still
            // notified.
            String text = kotlin.text.StringsKt.trim(charSequence != null ? charSequence.toString() : "").toString();
            if (text.length() > 0) {
                session.transcript = text;
            }
            session.notifyListener();
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
        if (this.isActive()) {
            // Only a session already marked recording starts listening, and the 60 second timeout
            // caps how long it may stay active without a result.
            if (session.recording) {
                session.listening = true;
                session.scheduleTimeout(60000L, new RecognizerTimeoutTask(this, session, 0));
                session.notifyListener();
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
                charSequence = kotlin.collections.CollectionsKt.firstOrNull(arrayList);
            }
            String text = kotlin.text.StringsKt.trim(charSequence != null ? charSequence.toString() : "").toString();
            if (text.length() > 0) {
                session.transcript = text;
            }
            // Checks session.transcript, so an empty final result still succeeds when a partial
            // result already supplied text.
            if (session.transcript.length() == 0) {
                session.fail(null, SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            session.recording = false;
            session.listening = false;
            session.finalizing = false;
            session.hasCompleted = true;
            session.completedId += 1;
            session.generation += 1;
            session.releaseRecognizer();
            session.notifyListener();
            app.webview.ResultCallback callback = session.stopCallback;
            // Cleared before delivery so the callback is answered at most once.
            session.stopCallback = null;
            if (callback != null) {
                callback.deliver(session.buildState());
            }
        }
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }
}
