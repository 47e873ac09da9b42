/*
 * Adapts on-device recognition support results to ReadinessCallback.onAvailability. Success passes
 * the installed, supported and pending language lists with a null error, and failure passes three
 * nulls with the error code.
 */
package app.bible;

import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;

import java.util.List;

public final class LanguageSupportCallback implements RecognitionSupportCallback {
    public final ReadinessCallback owner;

    public LanguageSupportCallback(ReadinessCallback readinessCallback) {
        this.owner = readinessCallback;
    }

    @Override
    public final void onSupportResult(RecognitionSupport recognitionSupport) {
        List<String> installed = recognitionSupport.getInstalledOnDeviceLanguages();
        List<String> supported = recognitionSupport.getSupportedOnDeviceLanguages();
        List<String> pending = recognitionSupport.getPendingOnDeviceLanguages();
        this.owner.onAvailability(installed, supported, pending, null);
    }

    @Override
    public final void onError(int error) {
        // The int error is boxed, and null lists mark the failure case.
        this.owner.onAvailability(null, null, null, error);
    }
}
