/*
 * Connects the app widgets and quick actions to the main activity. saveReadingPosition validates a
 * verse position, stores it as JSON in the widget preferences and redraws every continue-reading
 * widget through updateWidget. updateWidget builds the widget views and a launch intent whose
 * action carries a quick-action name. consumeQuickAction reads that name back from an incoming
 * intent and rewrites the intent to a plain main action, so a second call on it returns null.
 */
package app.bible;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.view.View;
import android.widget.RemoteViews;

import com.sylera.lupar12.ContinueReadingWidget;
import com.sylera.lupar12.MainActivity;
import com.sylera.lupar12.R;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReadingWidgets {
    /**
     * The only accepted quick-action names; consumeQuickAction and updateWidget both check against
     * this set.
     */
    public static final Set quickActions = kotlin.collections.SetsKt.setOf(new String[]{"continueReading", "voiceSearch", "myThemes"});

    /**
     * Returns the short name only when the action is the prefix followed by a known name, so
     * prefix plus myThemes gives myThemes. removePrefix leaves an action without the prefix
     * unchanged, so the rebuilt expected action differs from it and null is returned.
     */
    public static String consumeQuickAction(Intent intent) {
        // Intents relaunched from the recents list are ignored.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            String actionName = intent.getAction();
            if (actionName != null) {
                String shortActionName = kotlin.text.StringsKt.removePrefix(actionName, "com.example.lupar12.quick.");
                String expectedAction = "com.example.lupar12.quick." + shortActionName;
                if (kotlin.jvm.internal.Intrinsics.areEqual(intent.getAction(), expectedAction) && quickActions.contains(shortActionName)) {
                    // After this rewrite the action no longer carries the prefix, so the same
                    // intent is not taken as a quick action again.
                    intent.setAction("android.intent.action.MAIN");
                    return shortActionName;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the views for one widget instance: the voice widget gets only its click intent, while
     * the reading widget also gets its title and text from the stored position.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, boolean isVoiceWidget) {
        BaseBundle options = manager.getAppWidgetOptions(appWidgetId);
        // Compact on the keyguard or when the minimum height is under 100. A missing height defaults
        // to 110, which is not compact.
        boolean compact = options.getInt("appWidgetCategory", 0) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD || options.getInt("appWidgetMinHeight", 110) < 100;
        
        int layoutRes = isVoiceWidget ? R.layout.voice_search_widget : R.layout.continue_reading_widget;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        
        String action = isVoiceWidget ? "voiceSearch" : "continueReading";
        if (!quickActions.contains(action)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction("com.example.lupar12.quick.".concat(action));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // The action's hash is the request code, giving one pending intent per action;
        // FLAG_UPDATE_CURRENT replaces an existing one's intent and FLAG_IMMUTABLE stops it from
        // being altered when sent.
        PendingIntent pi = PendingIntent.getActivity(context, action.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget, pi);

        if (!isVoiceWidget) {
            SharedPreferences prefs = WidgetStore.getPrefs(context);
            String rawJson = prefs.getString("lastReadingPosition", null);
            JSONObject json = null;
            if (rawJson != null) {
                Object result;
                try {
                    result = new JSONObject(rawJson);
                } catch (Throwable t) {
                    result = kotlin.ResultKt.createFailure(t);
                }
                // An unreadable stored position falls back to the placeholder texts.
                json = (result instanceof kotlin.Result.Failure) ? null : (JSONObject) result;
            }
            
            // optString returns an empty string, not null, for a missing key, so the placeholders
            // appear only when no position is stored or it could not be parsed.
            String reference = (json != null) ? json.optString("reference") : null;
            if (reference == null) {
                reference = context.getString(R.string.widget_reading_empty_title);
            }
            views.setTextViewText(R.id.title, reference);

            String text = (json != null) ? json.optString("text") : null;
            if (text == null) {
                text = context.getString(R.string.widget_reading_empty_body);
            }
            views.setTextViewText(R.id.text, text);
            // In compact mode the verse text is hidden and only the reference remains.
            views.setViewVisibility(R.id.text, compact ? View.GONE : View.VISIBLE);
        }
        
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * verseID must be a Number and reference and text Strings; a missing or wrongly typed value
     * throws IllegalStateException, and a verseID of zero or less or a blank reference or text
     * throws IllegalArgumentException, all before anything is stored.
     */
    public static void saveReadingPosition(Context context, Map data) throws JSONException {
        Object rawVerseId = data.get("verseID");
        Number verseIdNum = (rawVerseId instanceof Number n) ? n : null;
        if (verseIdNum == null) {
            throw new IllegalStateException("Missing verseID");
        }
        // intValue truncates a fractional number, so 12.7 becomes 12 and then passes the positive
        // check.
        int verseId = verseIdNum.intValue();

        Object rawRef = data.get("reference");
        String reference = (rawRef instanceof String s) ? s : null;
        if (reference == null) {
            throw new IllegalStateException("Missing reference");
        }

        Object rawText = data.get("text");
        String text = (rawText instanceof String s) ? s : null;
        if (text == null) {
            throw new IllegalStateException("Missing text");
        }

        if (verseId <= 0 || kotlin.text.StringsKt.isBlank(reference) || kotlin.text.StringsKt.isBlank(text)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        SharedPreferences prefs = WidgetStore.getPrefs(context);
        JSONObject json = new JSONObject()
                .put("verseID", verseId)
                .put("reference", reference)
                .put("text", text);
        
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
                .putString("lastReadingPosition", json.toString())
                .apply();

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every placed continue-reading widget is redrawn; with none placed the loop does nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ContinueReadingWidget.class));
        
        for (int id : ids) {
            updateWidget(context, manager, id, false);
        }
    }
}
