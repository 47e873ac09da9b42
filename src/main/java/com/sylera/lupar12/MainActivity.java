package com.sylera.lupar12;

import F.n_2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.bible.OfflineSpeechSession;
import app.bible.ReadingWidgets;
import app.bible.VerseWidgetUtil;
import app.bible.VoiceSearchChannel;

import f0.g_2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import m0.d_2;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.BackgroundTask;

public final class MainActivity extends d_2 {

    public String pendingAction;
    public VoiceSearchChannel searchController;
    public n_2 actionChannel;
    public n_2 widgetRouteChannel;

    public static final int NO_VALUE = 0;

    /**
     * Stores a valid widget route as JSON under pendingRoute and removes the extra, so the same
     * intent is not handled twice. Example: route select with appWidgetId 7 stores
     * {"route":"select","id":7}.
     */
    public final boolean consumeWidgetRoute(android.content.Intent intent) {
        if (intent == null) return false;
        String route = intent.getStringExtra("widgetRoute");
        if (route == null) return false;
        // Only the verse route reads widgetVerseId. A missing id defaults to -1 and is rejected
        // below.
        int id = route.equals("verse") ? intent.getIntExtra("widgetVerseId", -1) : intent.getIntExtra("appWidgetId", -1);
        List<String> validRoutes = Arrays.asList("verse", "select", "parallelSelect", "themeStyle:folder", "themeStyle:combined");
        if (!validRoutes.contains(route) || id < 0) return false;
        try {
            JSONObject payload = new JSONObject().put("route", route).put("id", id);
            VerseWidgetUtil.getPrefs(this).edit().putString("pendingRoute", payload.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        intent.removeExtra("widgetRoute");
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // An action carried by the intent wins over one saved before recreation. Both this action
        // and the route are read before super.onCreate runs.
        pendingAction = ReadingWidgets.consumeQuickAction(getIntent());
        if (pendingAction == null && savedInstanceState != null) {
            pendingAction = savedInstanceState.getString("pendingQuickAction");
        }
        consumeWidgetRoute(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls must see this intent, not the one that started the activity.
        setIntent(intent);
        String action = ReadingWidgets.consumeQuickAction(intent);
        if (action != null) {
            pendingAction = action;
            // Without a channel the action still stays in pendingAction.
            if (actionChannel != null) {
                actionChannel.h("actionAvailable", null, null);
            }
        }
        if (consumeWidgetRoute(intent) && widgetRouteChannel != null) {
            widgetRouteChannel.h("widgetRouteAvailable", null, null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // This is restored in onCreate only when the launching intent carries no action.
        if (pendingAction != null) {
            outState.putString("pendingQuickAction", pendingAction);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        VoiceSearchChannel controller = searchController;
        if (controller != null) {
            controller.stopListening();
            controller.disposed = true;
            controller.callback = null;
            OfflineSpeechSession session = controller.session;
            session.cancel();
            session.released = true;
            controller.methodChannel.n(null);
            controller.stateChannel.H(null);
            ExecutorService executor = controller.executor;
            // This is queued before shutdown, which still runs tasks already submitted but refuses
            // new ones.
            executor.execute(new BackgroundTask(3, controller));
            executor.shutdown();
        }
        searchController = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        VoiceSearchChannel controller = searchController;
        // Only a session that is actually listening is stopped.
        if (controller != null && controller.session.isListening()) {
            controller.stopListening();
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
                g_2 result = controller.pendingResult;
                if (result == null) {
                    return;
                }
                // Cleared before replying, so a repeated 330 callback returns early and never
                // reaches super.
                controller.pendingResult = null;
                // A disposed controller reports the microphone message even when permission was
                // granted.
                if (!controller.disposed) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            session.start();
                        } catch (Exception e) {
                            // A start failure replies here and skips the state reply below.
                            result.a("voice_search", e.getMessage(), null);
                            return;
                        }
                    } else {
                        session.errorMessage = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
                        session.emitState();
                    }
                } else {
                    session.errorMessage = "Bitte erlaube LUPAR12 den Mikrofonzugriff in den Android-Einstellungen.";
                    session.emitState();
                }
                result.d(session.state());
                return;
            }
        }
        // Other request codes, or no controller, go to the base activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
