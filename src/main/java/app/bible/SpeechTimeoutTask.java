/*
 * Timeout actions for a speech session, ignored once the session's generation has moved past
 * expectedGeneration. Type 0 covers a recording that never started: a still busy session is marked
 * check_failed and failed with ERROR_CLIENT. Any other type covers an availability check that
 * never answered. It bumps the generation so a late ReadinessCallback is discarded, releases the
 * recognizer and reports check_failed.
 */
package app.bible;

import android.speech.SpeechRecognizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SpeechTimeoutTask implements Function0 {
    public final int type;
    public final int expectedGeneration;
    public final OfflineSpeechSession session;

    public SpeechTimeoutTask(int expectedGeneration, OfflineSpeechSession session, int type) {
        this.type = type;
        this.expectedGeneration = expectedGeneration;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        switch(type) {
            case 0:
                if (expectedGeneration == session.generation && session.isBusy()) {
                    session.availability = "check_failed";
                    session.fail(
                            "Der Offline-Sprachdienst hat die Aufnahme nicht gestartet. Bitte prüfe den Sprachdienst erneut.",
                            SpeechRecognizer.ERROR_CLIENT);
                }
                break;
            default:
                if (expectedGeneration == session.generation) {
                    session.generation++;
                    session.releaseRecognizer();
                    session.setStatus("check_failed", "Der Sprachdienst antwortet nicht. Bitte erneut prüfen.");
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
