/*
 * Connects the Flutter side to OfflineSpeechSession over a method channel and an event channel.
 * Method calls go to a ChannelHandler built with this object, and session changes reach the
 * listener task created here. onListen sends the current state to a new event sink unless a
 * microphone permission request is open. startListening asks for the record-audio permission first
 * and parks the method result while the request is open, and cancelSession answers any parked
 * result with the state after cancelling.
 */
package app.bible;

import app.speech.RecognizerFactory;
import app.webview.ChannelHandler;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sylera.lupar12.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoiceSearchChannel implements EventChannel.StreamHandler {

    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    
    public final Activity activity;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final BibleSearch bibleSearch;
    public final OfflineSpeechSession session;
    
    public EventChannel.EventSink eventSink;
    public MethodChannel.Result pendingResult;
    /**
     * Set when startListening requests the permission and cleared by cancelSession; while it is
     * set, starts are refused and onListen sends no state.
     */
    public boolean permissionPending;
    public boolean disposed;

    public VoiceSearchChannel(MainActivity mainActivity, BinaryMessenger binaryMessenger) {
        this.activity = mainActivity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        Context applicationContext = mainActivity.getApplicationContext();
        this.bibleSearch = new BibleSearch(applicationContext);
        this.methodChannel = new MethodChannel(binaryMessenger, "lupar12/voice_search");
        this.eventChannel = new EventChannel(binaryMessenger, "lupar12/voice_search/events");
        
        RecognizerFactory recognizerFactory = new RecognizerFactory(mainActivity);
        ServiceTask listener = new ServiceTask(1, this);
        this.session = new OfflineSpeechSession(recognizerFactory, listener);
        
        this.methodChannel.setMethodCallHandler(new ChannelHandler(3, this));
        this.eventChannel.setStreamHandler(this);
    }

    /**
     * Cancels first, so the parked result receives the post-cancel state; then it forgets the
     * result and the permission request.
     */
    public final void cancelSession() {
        session.cancel();
        MethodChannel.Result result = pendingResult;
        if (result != null) {
            result.success(session.buildState());
        }
        pendingResult = null;
        permissionPending = false;
    }

    /**
     * A non-list yields an empty list. Non-numeric elements are dropped and numbers are truncated, so
     * [1, 2.9, "x"] gives [1, 2].
     */
    public static List toIntList(Object obj) {
        Iterable it = (obj instanceof List list) ? list : null;
        if (it != null) {
             ArrayList destination = new ArrayList();
             for (Object element : it) {
                 Number number = (element instanceof Number n) ? n : null;
                 Integer intValue = (number != null) ? Integer.valueOf(number.intValue()) : null;
                 if (intValue != null) {
                     destination.add(intValue);
                 }
             }
             return destination;
        }
        return kotlin.collections.EmptyList.INSTANCE;
    }

    @Override
    public final void onCancel(Object arguments) {
        // Closing the event stream also cancels the session, ending any recording or check in
        // progress.
        eventSink = null;
        cancelSession();
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        eventSink = sink;
        if (!permissionPending) {
            sink.success(session.buildState());
        }
    }

    public final void startListening(MethodChannel.Result result) {
        // Refuses with a fixed message while a permission request or parked result is open, or
        // while the session is unready or busy.
        if (permissionPending || !session.isReady() || session.isBusy() || pendingResult != null) {
            throw new IllegalStateException("Die Offline-Sprachsuche ist noch nicht bereit.");
        }
        // Without the permission the result is kept and the request is sent; recording does not
        // start here and the call returns without answering.
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            pendingResult = result;
            permissionPending = true;
            activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 330);
            return;
        }
        // With the permission already granted, the session starts and the result is answered at
        // once with a state that shows recording.
        session.startListening();
        result.success(session.buildState());
    }
}
