/*
 * Scheduled timeout action that fails the session with ERROR_SPEECH_TIMEOUT, but only while its
 * listener is still active: same generation, not released and busy. A task that fires after
 * recognition ended or restarted does nothing.
 */
package app.bible;

import android.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RecognizerTimeoutTask implements Function0 {
    public final int type;
    public final SpeechResultListener listener;
    public final OfflineSpeechSession session;
    public RecognizerTimeoutTask(SpeechResultListener listener, OfflineSpeechSession session, int type) {
        this.type = type;
        this.listener = listener;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        return failIfActive(this.listener, this.session);
    }

    private Object failIfActive(SpeechResultListener listener, OfflineSpeechSession session) {
        if (listener.isActive()) {
            session.fail(null, SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
        return Unit.INSTANCE;
    }
}
