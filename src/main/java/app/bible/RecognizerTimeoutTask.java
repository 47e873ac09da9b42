package app.bible;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Fires after a delay and fails the session with code 6 only while its listener is still active; a
 * stale timer does nothing.
 */
public final class RecognizerTimeoutTask implements Function0 {
    public final int type;
    public final SpeechResultListener listener;
    public final OfflineSpeechSession recognizer;
    public RecognizerTimeoutTask(SpeechResultListener listener, OfflineSpeechSession recognizer, int id) {
        this.type = id;
        this.listener = listener;
        this.recognizer = recognizer;
    }

    @Override
    public final Object invoke() {
        return failIfActive(this.listener, this.recognizer);
    }

    private Object failIfActive(SpeechResultListener listener, OfflineSpeechSession recognizer) {
        if (listener.isActive()) {
            recognizer.fail(null, 6);
        }
        return Unit.INSTANCE;
    }
}
