/*
 * Deferred action whose type picks both the job and the class target is cast to. Type 0 fails a
 * busy speech session with a timeout, 1 pushes the voice search state to the event sink, 2 returns
 * the share provider authority, and any other type starts the recorder thread. A target of the
 * wrong class for its type throws ClassCastException when invoked.
 */
package app.bible;

import app.audio.Recorder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.speech.SpeechRecognizer;

import dev.fluttercommunity.plus.share.Share;

import io.flutter.plugin.common.EventChannel;

public final class ServiceTask implements Function0 {
    public final int type;
    public final Object target;

    public ServiceTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch(type) {
            case 0:
                return failIfBusy();
            case 1:
                return publishState();
            case 2:
                return shareProviderAuthority();
            default:
                return startRecorder();
        }
    }

    private Object failIfBusy() {
        if (((OfflineSpeechSession) target).isBusy()) {
            ((OfflineSpeechSession) target).fail(null, SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
        return Unit.INSTANCE;
    }

    private Object publishState() {
        // Nothing is sent while a permission request is pending or no Flutter listener is
        // attached, and the state is built only when it will be sent.
        if (!((VoiceSearchChannel) target).permissionPending) {
            EventChannel.EventSink sink = ((VoiceSearchChannel) target).eventSink;
            if (sink != null) {
                sink.success(((VoiceSearchChannel) target).session.buildState());
            }
        }
        return Unit.INSTANCE;
    }

    private Object shareProviderAuthority() {
        // Uses the activity when set, otherwise the context; if both are null getPackageName throws.
        Context context = ((Share) target).activity;
        if (context == null) {
            context = ((Share) target).context;
        }
        return context.getPackageName() + ".flutter.share_provider";
    }

    private Object startRecorder() {
        // The thread starts only while the recorder is marked running, so a recorder stopped
        // before this task runs stays idle.
        if (((Recorder) target).running && ((Recorder) target).thread != null) {
            ((Recorder) target).thread.start();
        }
        return Unit.INSTANCE;
    }
}
