/*
 * Receives the result of an offline recognition availability check and turns it into one session
 * status. The callback acts only if the session is not released and its generation still equals
 * the one captured here, so answers to superseded or cancelled checks are dropped. The recognizer
 * used for the check is released before any status is set.
 */
package app.bible;

import android.speech.SpeechRecognizer;

import java.util.List;

public final class ReadinessCallback {
    public final OfflineSpeechSession session;
    /**
     * Snapshot of session.generation taken when the check started, compared again on the callback.
     */
    public final int generation;
    public ReadinessCallback(OfflineSpeechSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    public final void onAvailability(List installedLanguages, List supportedLanguages, List pendingLanguages, Integer errorCode) {
        if (!session.released && generation == session.generation) {
            session.releaseRecognizer();
            // Order matters: installed German wins; ERROR_CANNOT_CHECK_SUPPORT still reports ready; any other error
            // is check_failed; only without an error are pending and then supported languages
            // checked.
            if (OfflineSpeechSession.supportsGerman(installedLanguages)) {
                session.setStatus("ready", "Deutsche Offline-Spracherkennung bereit");
            } else {
                if (errorCode != null && errorCode == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT) {
                    session.setStatus("ready", "Offline-Sprachdienst verfügbar. Die deutsche Sprachunterstützung wird beim Start geprüft.");
                } else {
                    if (errorCode != null) {
                        session.setStatus("check_failed", "Die Offline-Sprachunterstützung konnte nicht geprüft werden. Bitte erneut prüfen.");
                    } else {
                        // Example: German missing from installed but present in both pending and
                        // supported, with no error, yields download_pending because pending is
                        // tested first.
                        if (OfflineSpeechSession.supportsGerman(pendingLanguages)) {
                            session.setStatus("download_pending", "Die deutschen Sprachdaten werden vom Gerät bereitgestellt. Prüfe nach Abschluss des Downloads erneut.");
                        } else {
                            if (OfflineSpeechSession.supportsGerman(supportedLanguages)) {
                                session.setStatus("model_missing", "Die deutschen Offline-Sprachdaten fehlen. Du kannst sie jetzt herunterladen; dafür ist Internet erforderlich.");
                            } else {
                                session.setStatus("language_unsupported", "Der Offline-Sprachdienst dieses Geräts unterstützt Deutsch derzeit nicht.");
                            }
                        }
                    }
                }
            }
        }
    }
}
