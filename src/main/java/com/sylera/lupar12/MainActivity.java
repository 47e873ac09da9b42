/*
 * Flutter host activity that relays quick actions, widget taps and voice search to Dart. A quick
 * action is kept in pendingAction, and in saved state across recreation. A widget route is written
 * as JSON into the widget preferences. Both are captured in onCreate before super.onCreate and
 * again in onNewIntent, where Dart is also pinged over the two method channels once
 * configureFlutterEngine has created them. The voice search controller made there is paused, torn
 * down and fed microphone permission results by the later lifecycle callbacks.
 */
package com.sylera.lupar12;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.bible.OfflineSpeechSession;
import app.bible.ReadingWidgets;
import app.bible.VoiceSearchChannel;
import app.bible.WidgetCallHandler;
import app.bible.WidgetStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.BackgroundTask;

public final class MainActivity extends FlutterActivity {

    public String pendingAction;
    public VoiceSearchChannel searchController;
    public MethodChannel actionChannel;
    public MethodChannel widgetRouteChannel;

    public static final int NO_VALUE = 0;

    /**
     * Returns true only for a listed route with a non-negative id; anything else leaves the
     * preferences untouched.
     */
    public final boolean consumeWidgetRoute(Intent intent) {
        if (intent == null) return false;
        String route = intent.getStringExtra("widgetRoute");
        if (route == null) return false;
        // The route verse takes its id from widgetVerseId and every other route from appWidgetId.
        // Both default to -1, so a missing extra is rejected below.
        int id = route.equals("verse") ? intent.getIntExtra("widgetVerseId", -1) : intent.getIntExtra("appWidgetId", -1);
        List<String> validRoutes = Arrays.asList("verse", "select", "parallelSelect", "themeStyle:folder", "themeStyle:combined");
        if (!validRoutes.contains(route) || id < 0) return false;
        try {
            // Example: route select with appWidgetId 7 stores {"route":"select","id":7} under
            // pendingRoute.
            JSONObject payload = new JSONObject().put("route", route).put("id", id);
            WidgetStore.getPrefs(this).edit().putString("pendingRoute", payload.toString()).apply();
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Removing the extra makes a second call on the same intent return false, so one tap is
        // stored once.
        intent.removeExtra("widgetRoute");
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A quick action in the intent wins; the saved one is used only when the intent carries
        // none.
        pendingAction = ReadingWidgets.consumeQuickAction(getIntent());
        if (pendingAction == null && savedInstanceState != null) {
            pendingAction = savedInstanceState.getString("pendingQuickAction");
        }
        // The result is ignored here because the channels are only created in
        // configureFlutterEngine, so there is nothing to notify yet.
        consumeWidgetRoute(getIntent());
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by the Flutter host once the engine is up: the voice search channels, the quick
     * action channel and the widget channel.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        searchController = new VoiceSearchChannel(this, messenger);
        actionChannel = new MethodChannel(messenger, "lupar12/quick_actions");
        // Both channels share WidgetCallHandler; the second argument tells the two instances
        // apart.
        actionChannel.setMethodCallHandler(new WidgetCallHandler(this, 0));
        widgetRouteChannel = new MethodChannel(messenger, "lupar12/widgets");
        widgetRouteChannel.setMethodCallHandler(new WidgetCallHandler(this, 1));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the launch one.
        setIntent(intent);
        String action = ReadingWidgets.consumeQuickAction(intent);
        if (action != null) {
            pendingAction = action;
            // Before the engine is configured the channel is null; the action then simply waits in
            // pendingAction.
            if (actionChannel != null) {
                actionChannel.invokeMethod("actionAvailable", null);
            }
        }
        // Dart is pinged only for a newly stored route; without the channel the route still sits
        // in the preferences.
        if (consumeWidgetRoute(intent) && widgetRouteChannel != null) {
            widgetRouteChannel.invokeMethod("widgetRouteAvailable", null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore an action not yet handled after the activity is
        // recreated.
        if (pendingAction != null) {
            outState.putString("pendingQuickAction", pendingAction);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        VoiceSearchChannel controller = searchController;
        // Teardown order: stop the current session, mark the controller disposed and drop its
        // event sink, cancel and release the speech session, detach both channel handlers, then
        // queue a final BackgroundTask before shutdown. Shutdown still runs tasks that were
        // already queued.
        if (controller != null) {
            controller.cancelSession();
            controller.disposed = true;
            controller.eventSink = null;
            OfflineSpeechSession session = controller.session;
            session.cancel();
            session.released = true;
            controller.methodChannel.setMethodCallHandler(null);
            controller.eventChannel.setStreamHandler(null);
            ExecutorService executor = controller.executor;
            executor.execute(new BackgroundTask(3, controller));
            executor.shutdown();
        }
        // Clearing the field makes later onPause or permission callbacks skip voice search.
        searchController = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        VoiceSearchChannel controller = searchController;
        // Only a session that is actually listening is cancelled when the activity pauses.
        if (controller != null && controller.session.listening) {
            controller.cancelSession();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VoiceSearchChannel controller = searchController;
        if (controller != null) {
            OfflineSpeechSession session = controller.session;
            // Microphone permission request issued for voice search
            if (requestCode == 330) {
                controller.permissionPending = false;
                MethodChannel.Result result = controller.pendingResult;
                // With no pending result nobody awaits an answer, so the callback ends here
                // without reaching super.
                if (result == null) {
                    return;
                }
                // The result is cleared before use so it can be answered only once.
                controller.pendingResult = null;
                if (!controller.disposed) {
                    // An empty grantResults array, as when the request is interrupted, counts as a
                    // denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            session.startListening();
                        } catch (Exception e) {
                            // A start failure is reported as a voice_search error, and no state is
                            // sent.
                            result.error("voice_search", e.getMessage(), null);
                            return;
                        }
                    } else {
                        // On denial the session error becomes a German message asking to allow
                        // microphone access in the Android settings, and the listener is told.
                        session.error = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
                        session.notifyListener();
                    }
                } else {
                    // A disposed controller gets the same message instead of starting to listen.
                    session.error = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
                    session.notifyListener();
                }
                // In both the granted and the refused case, the caller receives the session state
                // built after the change.
                result.success(session.buildState());
                return;
            }
        }
        // Other request codes, or a missing controller, fall through to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
