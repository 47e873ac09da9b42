/*
 * Exercises the voice-search channel of MainActivity against Robolectric's shadow
 * SpeechRecognizer. Dart-side calls (prepare, download, start, stop, cancel) go through DartSide,
 * and every state change arrives as a map on the events stream, which state() reads from its
 * newest entry. Recognizer callbacks, permission answers and looper time are driven by hand, so
 * each step is followed by idle() or wait() to run the posted work. Each test calls open() first,
 * because it fills the shared controller, dart and events fields; ready() must come before start,
 * since starting unprepared is an error.
 */
package com.sylera.lupar12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.bible.VoiceSearchChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchSpeechTest {
    /**
     * Method channel name; the event stream lives under the same name with /events added.
     */
    static final String VOICE = "lupar12/voice_search";
    /**
     * The exact error text expected in state and answer maps after the microphone permission is
     * refused.
     */
    static final String MIC = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
    static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    /**
     * Set by open() and shared by the helpers, so a test that skips open() fails with a null
     * reference.
     */
    ActivityController<MainActivity> controller;
    DartSide dart;
    List<Object> events;

    void open() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        dart = new DartSide(controller.get());
        // Listening before the first idle lets the initial unchecked state land in events.
        events = dart.listen(VOICE + "/events");
        idle();
    }

    /**
     * Runs everything already posted to the main looper without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the fake clock forward so that posted timeouts fire; the tests use 15 seconds for the
     * check and start timeouts and 60 for listening.
     */
    static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * Always the newest recognizer, since the channel creates a fresh one for each prepare and
     * each start.
     */
    static ShadowSpeechRecognizer device() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    static void mic(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AUDIO);
    }

    /**
     * Builds a results bundle with a single candidate, shaped the way onResults and
     * onPartialResults deliver it.
     */
    static Bundle words(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return bundle;
    }

    /**
     * An on-device support answer listing installed languages and languages that can be
     * downloaded.
     */
    static RecognitionSupport support(List<String> installed, List<String> supported) {
        return new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(installed).setSupportedOnDeviceLanguages(supported).build();
    }

    /** Delivers the answer to request 330 the way the system does. */
    void answerMic(int result) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", AUDIO)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Goes through the activity's result dispatch under the request code, the same path a real
        // permission answer takes.
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", 330, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Newest event on the stream; fails if nothing has arrived yet.
     */
    Map<?, ?> state() { return (Map<?, ?>) events.get(events.size() - 1); }

    Map<?, ?> call(String method) {
        DartSide.Answer answer = dart.call(VOICE, method, null);
        // Any error answer fails the test, and the map is returned so callers can assert on the
        // immediate state.
        assertNull(answer.errorMessage, answer.errorCode);
        return (Map<?, ?>) answer.value;
    }

    /** Prepares with German installed on the device. */
    void ready() {
        assertEquals("checking", call("prepare").get("availability"));
        // German is installed while English comes first, so readiness depends on German being
        // present.
        device().triggerSupportResult(support(Arrays.asList("en-US", "de-DE"), Collections.emptyList()));
        idle();
        assertEquals(true, state().get("ready"));
    }

    @Test
    public void speechIsRecognisedThroughTheVoiceSearchChannel() throws Exception {
        open();
        assertEquals("unchecked", state().get("availability"));
        // With no on-device recognition the answer is service_missing at once, before any support
        // check is posted.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertEquals("service_missing", call("prepare").get("availability"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ready();
        assertEquals("Deutsche Offline-Spracherkennung bereit", state().get("status"));

        mic(true);
        Map<?, ?> started = call("start");
        assertEquals(true, started.get("recording"));
        assertEquals("Mikrofon wird geöffnet …", started.get("status"));
        // The recognizer intent asks for German in BCP-47 form and turns on partial results.
        Intent intent = device().getLastRecognizerIntent();
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        device().triggerOnReadyForSpeech(new Bundle());
        idle();
        assertEquals(true, state().get("listening"));
        assertEquals("Jetzt sprechen", state().get("status"));
        device().triggerOnPartialResults(words(" Im Anfang "));
        idle();
        // Partial text is trimmed before it is published, so " Im Anfang " shows as "Im Anfang".
        assertEquals("Im Anfang", state().get("transcript"));
        device().triggerOnResults(words("Im Anfang war das Wort"));
        idle();
        assertEquals("Im Anfang war das Wort", state().get("transcript"));
        // Each finished recognition raises completedId, here 1 and later 2, so the Dart side can
        // tell new transcripts from old ones.
        assertEquals(1, state().get("completedId"));
        assertEquals(true, state().get("ready"));
        assertEquals(false, state().get("recording"));

        call("start");
        device().triggerOnReadyForSpeech(new Bundle());
        // send does not wait for an answer; stop stays unanswered until the final result arrives.
        DartSide.Answer stop = dart.send(VOICE, "stop", null);
        idle();
        assertFalse(stop.answered);
        // Between stop and the result the state is finalizing, with the recognizing status.
        assertEquals(true, state().get("finalizing"));
        assertEquals("Sprache wird erkannt …", state().get("status"));
        device().triggerOnResults(words("Amen"));
        idle();
        assertEquals("Amen", ((Map<?, ?>) stop.value).get("transcript"));
        assertEquals(2, ((Map<?, ?>) stop.value).get("completedId"));

        call("start");
        ShadowSpeechRecognizer cancelled = device();
        // cancel ends at once: recording is off, no completedId is set and the recognizer is
        // destroyed.
        Map<?, ?> afterCancel = call("cancel");
        assertEquals(false, afterCancel.get("recording"));
        assertNull(afterCancel.get("completedId"));
        assertTrue(cancelled.isDestroyed());

        call("start");
        device().triggerOnReadyForSpeech(new Bundle());
        idle();
        // Pausing the activity stops listening and destroys the recognizer, so the microphone is
        // not held in the background.
        controller.pause();
        idle();
        assertEquals(false, state().get("listening"));
        assertTrue(device().isDestroyed());

        // The channel and its lazily opened search database are captured before destroy so the
        // cleanup can be checked afterwards.
        VoiceSearchChannel channel = controller.get().searchController;
        SQLiteDatabase database = (SQLiteDatabase) channel.bibleSearch.database.getValue();
        controller.stop().destroy();
        // Destroy shuts the executor down, closes the database, drops the event sink, marks the
        // channel disposed and unregisters the method handler.
        assertTrue(channel.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertFalse(database.isOpen());
        assertNull(channel.eventSink);
        assertTrue(channel.disposed);
        assertTrue(dart.call(VOICE, "prepare", null).notImplemented);
    }

    @Test
    public void readinessCheckReportsEachOutcome() {
        open();
        call("prepare");
        // German is only downloadable here, written with an underscore, and the later download
        // intent carries it as de-DE.
        device().triggerSupportResult(support(Collections.emptyList(), Collections.singletonList("de_DE")));
        idle();
        assertEquals("model_missing", state().get("availability"));
        assertEquals(true, state().get("canDownload"));
        assertEquals("download_pending", call("download").get("availability"));
        assertEquals("de-DE", device().getLatestModelDownloadIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        call("prepare");
        // If the system cannot check support, the channel assumes ready; a server error instead
        // becomes check_failed.
        device().triggerSupportError(SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT);
        idle();
        assertEquals("ready", state().get("availability"));
        call("prepare");
        device().triggerSupportError(SpeechRecognizer.ERROR_SERVER);
        idle();
        assertEquals("check_failed", state().get("availability"));

        call("prepare");
        ShadowSpeechRecognizer silent = device();
        // A support check with no answer within 15 seconds ends as check_failed with the
        // no-response status.
        wait(15);
        assertEquals("check_failed", state().get("availability"));
        assertEquals("Der Sprachdienst antwortet nicht. Bitte erneut prüfen.", state().get("status"));
        // A late answer from the abandoned recognizer is ignored and leaves check_failed in place.
        silent.triggerSupportResult(support(Collections.singletonList("de-DE"), Collections.emptyList()));
        idle();
        assertEquals("check_failed", state().get("availability"));
    }

    @Test
    public void startWaitsForTheMicrophonePermission() {
        open();
        DartSide.Answer early = dart.call(VOICE, "start", null);
        // start before a successful prepare fails with error code voice_search.
        assertEquals("voice_search", early.errorCode);
        ready();

        mic(false);
        // Cancelling the stream clears the listener, so nothing gets delivered until a new listen.
        dart.call(VOICE + "/events", "cancel", null);
        DartSide.Answer denied = dart.send(VOICE, "start", null);
        idle();
        assertFalse(denied.answered);
        // A missing permission makes start ask for it under request code 330 and hold its answer.
        assertEquals(330, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // A second start while the request is open is refused with error code voice_search.
        assertEquals("voice_search", dart.call(VOICE, "start", null).errorCode);
        // While the request is open, a new listener gets no state; the answer reaches it.
        events = dart.listen(VOICE + "/events");
        idle();
        assertTrue(events.isEmpty());
        // A refusal answers the held start and the event stream with the same MIC error, and
        // recording stays off.
        answerMic(PackageManager.PERMISSION_DENIED);
        assertEquals(MIC, ((Map<?, ?>) denied.value).get("error"));
        assertEquals(MIC, state().get("error"));
        assertEquals(false, ((Map<?, ?>) denied.value).get("recording"));

        DartSide.Answer granted = dart.send(VOICE, "start", null);
        idle();
        assertFalse(granted.answered);
        mic(true);
        // After a grant, the held start is answered with recording on and no error.
        answerMic(PackageManager.PERMISSION_GRANTED);
        assertEquals(true, ((Map<?, ?>) granted.value).get("recording"));
        assertEquals(true, state().get("recording"));
        assertNull(((Map<?, ?>) granted.value).get("error"));
    }

    @Test
    public void recognitionErrorsAndTimeoutsEndTheRecording() {
        open();
        ready();
        mic(true);
        call("start");
        device().triggerOnReadyForSpeech(new Bundle());
        // A blank result counts as no speech: error code 7, the retry message, and the status goes
        // back to ready.
        device().triggerOnResults(words("  "));
        idle();
        assertEquals(7, state().get("errorCode"));
        assertEquals("Keine Sprache erkannt. Bitte erneut aufnehmen.", state().get("error"));
        assertEquals("Deutsche Offline-Spracherkennung bereit", state().get("status"));

        call("start");
        // A missing language at recognition time drops readiness to model_missing and uses the
        // error text as the status as well.
        device().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        idle();
        assertEquals("model_missing", state().get("availability"));
        assertEquals(false, state().get("ready"));
        assertEquals(state().get("error"), state().get("status"));

        ready();
        call("start");
        // If the recognizer never becomes ready within 15 seconds, the start fails with error code
        // 5 and availability becomes check_failed.
        wait(15);
        assertEquals(5, state().get("errorCode"));
        assertEquals("check_failed", state().get("availability"));

        ready();
        call("start");
        device().triggerOnReadyForSpeech(new Bundle());
        // Listening lasts up to 60 seconds: still listening after 59, then error code 6 with
        // recording off one second later.
        wait(59);
        assertEquals(true, state().get("listening"));
        wait(1);
        assertEquals(6, state().get("errorCode"));
        assertEquals(false, state().get("recording"));

        call("start");
        // A stop sent before speech was ever ready is answered by the same timeout, with error
        // code 6 in its map.
        DartSide.Answer stop = dart.send(VOICE, "stop", null);
        wait(15);
        assertEquals(6, ((Map<?, ?>) stop.value).get("errorCode"));
    }
}
