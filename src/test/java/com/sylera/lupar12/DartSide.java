/*
 * Drives the app's platform channels from the Dart end of the engine's messenger. send and call
 * issue method calls and gather the reply in an Answer, recordCalls answers the calls the app
 * makes, and listen subscribes to an event channel. call is the blocking form of send: it pumps
 * the main looper until a reply arrives or time runs out.
 */
package com.sylera.lupar12;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.ArrayList;
import java.util.List;

/** Test helper: plays the Dart UI through the Flutter stand-in's Dart side. */
final class DartSide {
    /** What a method call came back with. */
    static final class Answer {
        /**
         * Set on every reply path, so this field alone tells whether the app has answered.
         */
        boolean answered;
        boolean notImplemented;
        Object value;
        String errorCode;
        String errorMessage;
    }

    final BinaryMessenger messenger;

    DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getDartSide();
    }

    /** Sends a call without waiting; the answer fills in when the app replies. */
    Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        // The Answer is returned before any reply arrives; its fields change only when the Result
        // callback fires.
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) { answer.value = result; answer.answered = true; }
            public void error(String code, String message, Object details) {
                answer.errorCode = code; answer.errorMessage = message; answer.answered = true;
            }
            public void notImplemented() { answer.notImplemented = true; answer.answered = true; }
        });
        return answer;
    }

    /** Calls and waits for the answer, running the main looper while the app works off it. */
    Answer call(String channel, String method, Object arguments) {
        Answer answer = send(channel, method, arguments);
        // A 20-second wall-clock limit keeps a lost reply from hanging the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!answer.answered && System.currentTimeMillis() < end) {
            // idle runs tasks queued on the main looper, so replies posted there get delivered;
            // yield lets worker threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (!answer.answered) throw new AssertionError("no answer to " + method);
        return answer;
    }

    /** Records the names of the methods the app invokes on a channel. */
    List<String> recordCalls(String channel) {
        List<String> calls = new ArrayList<>();
        new MethodChannel(messenger, channel).setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            calls.add(call.method);
            // Each recorded call is answered with success(null), so the app's invocation
            // completes.
            result.success(null);
        });
        return calls;
    }

    /** Listens on an event channel; each event's value lands in the list. */
    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        messenger.setMessageHandler(channel, (message, reply) -> {
            // decodeEnvelope returns the value of a success envelope and throws on an error
            // envelope; a null message, which marks the end of the stream, is skipped.
            if (message != null) events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
        });
        // The handler is set before "listen" is sent, so events sent at once are not lost.
        send(channel, "listen", null);
        return events;
    }
}
