/*
 * Runs one on-device speech recognition attempt at a time and keeps its progress in public fields,
 * which buildState turns into a map for the caller. checkAvailability probes the platform: Android
 * 12, the on-device recognizer and, from Android 13, German language support. requestModelDownload
 * asks the service for missing language data, startListening and stopRecording run a recording,
 * and cancel and fail end it. checkAvailability, requestModelDownload, startListening, cancel and
 * fail raise generation and release the current recognizer, so a callback built with an older
 * generation value no longer matches. Every visible change goes through notifyListener, and
 * timeouts run on a handler bound to the main looper.
 */
package app.bible;

import app.recognition.RecognizerHandle;
import app.speech.RecognizerFactory;
import app.tasks.MainThreadExecutor;
import app.webview.ResultCallback;
import app.webview.TimeoutTask;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.util.List;
import java.util.Map;

// Owns one Android SpeechRecognizer and tracks the state of the offline speech recognition.
public final class OfflineSpeechSession {

    /**
     * Delay for each timeout armed by checkAvailability, startListening and stopRecording; 15_000
     * milliseconds is fifteen seconds.
     */
    public final long timeoutMillis = 15_000L;

    public final RecognizerFactory recognizerFactory;
    /**
     * Called with no arguments by notifyListener on each state change while the session is not
     * released.
     */
    public final ServiceTask listener;
    /**
     * Bound to the main looper, so timeout tasks posted here run on the main thread whatever
     * thread created the session.
     */
    public final Handler handler;

    /**
     * Current recognizer handle, or null between attempts; releaseRecognizer clears it before
     * cancelling and destroying the old one.
     */
    public RecognizerHandle recognizer;
    /**
     * The single pending timeout, if any; scheduleTimeout and releaseRecognizer remove it from the
     * handler before replacing or clearing it, so at most one is posted at a time.
     */
    public TimeoutTask timeoutTask;
    /**
     * Attempt counter; the value taken at the start of a check or recording is handed to that
     * attempt's callbacks and timeout task.
     */
    public int generation;
    /**
     * Raised by notifyListener on every real notification and reported in buildState, so consumers
     * can order the snapshots they receive.
     */
    public int revision;

    /**
     * When true, notifyListener stays silent, isReady is false, and checkAvailability and
     * requestModelDownload do nothing.
     */
    public boolean released;
    /**
     * True while an Android 13 language-support check started by checkAvailability is outstanding;
     * setStatus and cancel clear it.
     */
    public boolean preparing;
    public boolean recording;
    public boolean finalizing;
    /**
     * While recording, buildState uses this flag to choose between the microphone-opening text and
     * the speak-now text.
     */
    public boolean listening;
    /**
     * Gates completedId: buildState reports completedId only when this is true, otherwise null.
     */
    public boolean hasCompleted;
    public String transcript = "";
    public String error;
    public Integer errorCode;
    public int completedId;
    /**
     * State string compared by isReady and canDownload; values set here include unchecked,
     * checking, ready, android_too_old, service_missing, model_missing, download_pending,
     * check_failed and language_unsupported.
     */
    public String availability = "unchecked";
    public String status = "Geräteinterne Offline-Spracherkennung wird geprüft …";
    /**
     * Callback of a stop still waiting for its final state; cancel and fail deliver to it once and
     * clear it, and stopRecording refuses a second stop while it is set.
     */
    public ResultCallback stopCallback;

    /**
     * Busy covers both the recording phase and the finalizing phase after stopRecording; checks,
     * downloads and new starts are refused during either.
     */
    public final boolean isBusy() {
        return recording || finalizing;
    }

    /**
     * Needs availability to be exactly ready and the session not released; areEqual also tolerates
     * a null availability.
     */
    public final boolean isReady() {
        return kotlin.jvm.internal.Intrinsics.areEqual(availability, "ready") && !released;
    }

    public OfflineSpeechSession(RecognizerFactory factory, ServiceTask onChange) {
        handler = new Handler(Looper.getMainLooper());
        recognizerFactory = factory;
        listener = onChange;
    }

    /**
     * Matches a plain de code case-insensitively, or de-DE after underscores become hyphens, so
     * "de_de" and "DE" match but "de_AT" becomes "de-AT" and does not; a null list is treated as
     * empty and gives false.
     */
    public static boolean supportsGerman(List languages) {
        if (languages == null) {
            languages = kotlin.collections.EmptyList.INSTANCE;
        }
        if (!languages.isEmpty()) {
            for (String language : (List<String>) languages) {
                if ((language != null && language.equalsIgnoreCase("de")) || language.replace('_', '-').equalsIgnoreCase("de-DE")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears preparing together with the status change, so every outcome of an availability check
     * that goes through here ends the checking phase.
     */
    public final void setStatus(String nextAvailability, String message) {
        availability = nextAvailability;
        status = message;
        preparing = false;
        notifyListener();
    }

    /**
     * Removes the earlier pending timeout before posting, so a new timeout replaces the old one
     * instead of adding to it, and records the new task so releaseRecognizer can remove it.
     */
    public final void scheduleTimeout(long delay, kotlin.jvm.functions.Function0 action) {
        TimeoutTask existing = timeoutTask;
        if (existing != null) {
            handler.removeCallbacks(existing);
        }
        timeoutTask = null;
        TimeoutTask newTask = new TimeoutTask(3, this, action);
        handler.postDelayed(newTask, delay);
        timeoutTask = newTask;
    }

    /**
     * Drops the timeout and clears the field before cancel and destroy, so the session no longer
     * refers to the old recognizer even if those calls throw; their exceptions are swallowed so
     * teardown always runs both steps.
     */
    public final void releaseRecognizer() {
        TimeoutTask existing = timeoutTask;
        if (existing != null) {
            handler.removeCallbacks(existing);
        }
        timeoutTask = null;
        RecognizerHandle recognizerHandle = recognizer;
        recognizer = null;
        if (recognizerHandle != null) {
            try {
                recognizerHandle.recognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                recognizerHandle.recognizer.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * revision rises only when the listener is actually called, so a released session neither
     * counts nor notifies.
     */
    public final void notifyListener() {
        if (!released) {
            revision++;
            listener.invoke();
        }
    }

    /**
     * Builds a snapshot map in which status is replaced by a phase text while recording or
     * finalizing, and completedId is null unless hasCompleted is set.
     */
    public final Map buildState() {
        int sdkInt = Build.VERSION.SDK_INT;
        // supported means Android 12 (API S) or newer; canRetry below is true only when supported
        // and not ready.
        boolean supported = sdkInt >= Build.VERSION_CODES.S;
        String shownStatus = status;
        // Order matters: recording without listening is checked first, recording with listening
        // second and finalizing last; for example recording with listening false shows the
        // microphone-opening text, and with no phase the stored status is shown.
        if (recording && !listening) {
            shownStatus = "Mikrofon wird geöffnet …";
        } else if (recording) {
            shownStatus = "Jetzt sprechen";
        } else if (finalizing) {
            shownStatus = "Sprache wird erkannt …";
        }

        // canDownload requires availability model_missing and Android 13 (API TIRAMISU) or newer,
        // the same condition requestModelDownload checks before acting.
        return kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                new kotlin.Pair("revision", revision),
                new kotlin.Pair("recording", recording),
                new kotlin.Pair("listening", listening),
                new kotlin.Pair("errorCode", errorCode),
                new kotlin.Pair("preparing", preparing),
                new kotlin.Pair("finalizing", finalizing),
                new kotlin.Pair("ready", isReady()),
                new kotlin.Pair("supported", supported),
                new kotlin.Pair("availability", availability),
                new kotlin.Pair("transcript", transcript),
                new kotlin.Pair("referenceTranscript", ""),
                new kotlin.Pair("error", error),
                new kotlin.Pair("completedId", hasCompleted ? completedId : null),
                new kotlin.Pair("canDownload", kotlin.jvm.internal.Intrinsics.areEqual(availability, "model_missing") && sdkInt >= Build.VERSION_CODES.TIRAMISU),
                new kotlin.Pair("canRetry", supported && !isReady()),
                new kotlin.Pair("status", shownStatus),
                new kotlin.Pair("requirements", "Die geräteinterne Offline-Sprachsuche benötigt Android 12 oder neuer und eine verfügbare deutsche Offline-Spracherkennung. Für das erstmalige Laden der Sprachdaten kann Internet erforderlich sein.")
        });
    }

    /**
     * Stops unconditionally: raises generation, clears every phase flag and releases the
     * recognizer; an interrupted availability check also resets availability to unchecked so it
     * can be run again.
     */
    public final void cancel() {
        generation++;
        recording = false;
        listening = false;
        finalizing = false;
        hasCompleted = false;
        if (preparing) {
            preparing = false;
            availability = "unchecked";
            status = "Offline-Sprachdienst erneut prüfen";
        }
        releaseRecognizer();
        // The cancellation error is set only when a stop is waiting; that callback then receives
        // the state once, before the listener is notified.
        ResultCallback pendingStop = stopCallback;
        if (pendingStop != null) {
            error = "Aufnahme abgebrochen.";
        }
        // Cleared before deliver, so a callback that calls back into this session already sees no
        // pending stop.
        stopCallback = null;
        if (pendingStop != null) {
            pendingStop.deliver(buildState());
        }
        notifyListener();
    }

    /**
     * Does nothing while released, busy or already preparing. Below Android 12 it ends at
     * android_too_old, and without on-device recognition at service_missing. On Android 12 the
     * recognizer is created only to prove it opens and is released at once. From Android 13 it
     * asks for language support and waits in the checking state.
     */
    public final void checkAvailability() {
        if (!released && !isBusy() && !preparing) {
            // checkGeneration is handed to the readiness callback and the timeout task below,
            // tying both to this check.
            int checkGeneration = generation + 1;
            generation = checkGeneration;
            releaseRecognizer();
            error = null;
            errorCode = null;
            hasCompleted = false;
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < Build.VERSION_CODES.S) {
                setStatus("android_too_old", "Die Sprachsuche benötigt Android 12 oder neuer. Bibellesen und Textsuche bleiben verfügbar.");
                return;
            }

            try {
                // isOnDeviceRecognitionAvailable is an Android 12 API, which the return above
                // already guarantees.
                boolean localSupported = sdkInt >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(recognizerFactory.context);
                if (!localSupported) {
                    setStatus("service_missing", "Auf diesem Gerät ist kein kompatibler Offline-Sprachdienst verfügbar. Prüfe die installierten Sprachdienste und deren Updates in den Geräteeinstellungen.");
                    return;
                }

                recognizer = recognizerFactory.createRecognizer();
                if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
                    releaseRecognizer();
                    setStatus("ready", "Geräteinterne Offline-Spracherkennung bereit. Die deutsche Sprachunterstützung wird beim Start geprüft.");
                } else {
                    // The checking state is published before the asynchronous query starts, and a
                    // timeout is armed for this generation.
                    preparing = true;
                    availability = "checking";
                    status = "Deutsche Offline-Sprachdaten werden geprüft …";
                    notifyListener();
                    ReadinessCallback readiness = new ReadinessCallback(this, checkGeneration);
                    scheduleTimeout(timeoutMillis, new SpeechTimeoutTask(checkGeneration, this, 1));
                    RecognizerHandle activeRecognizer = recognizer;
                    // checkRecognitionSupport needs Android 13; this guard throws otherwise, and
                    // the catch turns that into service_missing.
                    if (activeRecognizer.sdkInt < Build.VERSION_CODES.TIRAMISU) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // The support answer goes to a LanguageSupportCallback that wraps the
                    // readiness callback built above.
                    activeRecognizer.recognizer.checkRecognitionSupport(activeRecognizer.intent, new MainThreadExecutor(1), new LanguageSupportCallback(readiness));
                }
            } catch (Exception e) {
                releaseRecognizer();
                setStatus("service_missing", "Der geräteinterne Offline-Sprachdienst konnte nicht geöffnet werden. Bitte prüfe den Sprachdienst in den Geräteeinstellungen.");
            }
        }
    }

    /**
     * Acts only when not released, not busy, on Android 13 or newer and with availability
     * model_missing; otherwise it returns silently. A successful request moves to download_pending
     * and a failure back to model_missing.
     */
    public final void requestModelDownload() {
        if (!released && !isBusy()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && kotlin.jvm.internal.Intrinsics.areEqual(availability, "model_missing")) {
                generation++;
                releaseRecognizer();
                error = null;
                try {
                    recognizer = recognizerFactory.createRecognizer();
                    RecognizerHandle activeRecognizer = recognizer;
                    if (activeRecognizer.sdkInt < Build.VERSION_CODES.TIRAMISU) {
                        throw new IllegalStateException("Check failed.");
                    }
                    activeRecognizer.recognizer.triggerModelDownload(activeRecognizer.intent);
                    setStatus("download_pending", "Der Download wurde beim Sprachdienst angefordert. Dafür ist Internet erforderlich. Falls kein Download startet, lade Deutsch in den Einstellungen deines Sprachdienstes. Prüfe anschließend erneut.");
                } catch (Exception e) {
                    releaseRecognizer();
                    setStatus("model_missing", "Der Download konnte nicht gestartet werden. Prüfe deine Internetverbindung und die Sprachdienste des Geräts.");
                }
            }
        }
    }

    /**
     * Unlike the check and download methods, an unready, preparing or busy session throws
     * IllegalStateException carrying the current status text. Otherwise it clears the previous
     * transcript and error and creates a recognizer whose listener is bound to startGeneration,
     * then arms the timeout and starts; any exception ends in fail with ERROR_CLIENT.
     */
    public final void startListening() {
        if (!isReady() || preparing || isBusy()) {
            throw new IllegalStateException(status);
        }
        int startGeneration = generation + 1;
        generation = startGeneration;
        releaseRecognizer();
        transcript = "";
        hasCompleted = false;
        error = null;
        errorCode = null;
        listening = false;
        try {
            RecognizerHandle activeRecognizer = recognizerFactory.createRecognizer();
            recognizer = activeRecognizer;
            SpeechResultListener resultListener = new SpeechResultListener(this, startGeneration);
            activeRecognizer.recognizer.setRecognitionListener(resultListener);
            // recording is set and published before listening starts, so the state already shows
            // the microphone-opening text because listening is still false.
            recording = true;
            notifyListener();
            scheduleTimeout(timeoutMillis, new SpeechTimeoutTask(startGeneration, this, 0));
            RecognizerHandle current = recognizer;
            current.recognizer.startListening(current.intent);
        } catch (Exception e) {
            // A null message makes fail choose the generic processing-error text for ERROR_CLIENT.
            fail(null, SpeechRecognizer.ERROR_CLIENT);
        }
    }

    /**
     * With nothing to stop (not busy, or no recognizer) it answers at once with the current state;
     * a stop already pending throws; otherwise the callback is stored and answered when the
     * attempt ends, for example by cancel or fail.
     */
    public final void stopRecording(ResultCallback callback) {
        if (!isBusy() || recognizer == null) {
            callback.deliver(buildState());
        } else if (stopCallback != null) {
            throw new IllegalStateException("Die Aufnahme wird bereits beendet.");
        } else {
            stopCallback = callback;
            // If the session is already finalizing, only the callback is stored; from recording it
            // switches to finalizing, arms a new timeout and asks the recognizer to stop.
            if (recording) {
                recording = false;
                listening = false;
                finalizing = true;
                notifyListener();
                scheduleTimeout(timeoutMillis, new ServiceTask(0, this));
                try {
                    RecognizerHandle activeRecognizer = recognizer;
                    if (activeRecognizer != null) {
                        activeRecognizer.recognizer.stopListening();
                    }
                } catch (Exception e) {
                    // fail here also delivers the final state to the callback just stored.
                    fail(null, SpeechRecognizer.ERROR_CLIENT);
                }
            }
        }
    }

    /**
     * Ends the attempt like cancel but records the error code and message; with a null message the
     * text comes from the code. Too-many-requests and server-disconnected also set availability to
     * check_failed, language-not-supported to language_unsupported, and language-unavailable to
     * model_missing. Code 0, server, client and unknown codes share the generic text.
     */
    public final void fail(String message, int code) {
        errorCode = code;
        generation++;
        recording = false;
        listening = false;
        finalizing = false;
        hasCompleted = false;
        releaseRecognizer();
        String nextError = message;
        if (nextError == null) {
            switch (code) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_NETWORK:
                    nextError = "Der Geräte-Sprachdienst konnte offline nicht arbeiten. Bitte prüfe die deutschen Offline-Sprachdaten.";
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    nextError = "Der Sprachdienst meldet einen Fehler beim Mikrofonzugriff. Die Aufnahme wurde beendet.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    nextError = "Die Spracherkennung wurde ohne Ergebnis beendet. Bitte erneut versuchen.";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    nextError = "Keine Sprache erkannt. Bitte erneut aufnehmen.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    nextError = "Der Sprachdienst ist gerade belegt. Bitte erneut versuchen.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    nextError = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
                    break;
                case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                    availability = "check_failed";
                    nextError = "Der Sprachdienst hat die Anfrage abgewiesen. Bitte warte kurz und prüfe erneut.";
                    break;
                case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                    availability = "check_failed";
                    nextError = "Die Verbindung zum Offline-Sprachdienst wurde unterbrochen. Bitte erneut prüfen.";
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                    availability = "language_unsupported";
                    nextError = "Der Offline-Sprachdienst dieses Geräts unterstützt Deutsch nicht.";
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    availability = "model_missing";
                    // The wording depends on the version because a download can only be requested
                    // from Android 13.
                    nextError = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "Die deutschen Offline-Sprachdaten fehlen. Lade sie herunter und prüfe anschließend erneut." : "Die deutschen Offline-Sprachdaten fehlen. Prüfe in den Geräteeinstellungen, ob der Sprachdienst Deutsch zum Herunterladen anbietet.";
                    break;
                case 0:
                case SpeechRecognizer.ERROR_SERVER:
                case SpeechRecognizer.ERROR_CLIENT:
                default:
                    nextError = "Der geräteinterne Sprachdienst konnte die Aufnahme nicht verarbeiten. Bitte erneut versuchen.";
                    break;
            }
        }
        error = nextError;
        // status takes the error only when not ready: a no-match error with availability still
        // ready leaves status unchanged, while language-unavailable switches to model_missing and
        // so turns the error into the status.
        if (!isReady()) {
            status = error;
        }
        // The listener is notified before the pending stop callback receives the final state, and
        // that callback is cleared before delivery.
        notifyListener();
        ResultCallback pendingStop = stopCallback;
        stopCallback = null;
        if (pendingStop != null) {
            pendingStop.deliver(buildState());
        }
    }
}
