/*
 * Answers Flutter method channel calls for the main activity, with type choosing the channel. Type
 * 0 handles only takePendingAction, handing out the activity's pending action and clearing it. Any
 * other type serves widget calls: arguments are read as a map (empty when not a map), widgetID is
 * taken from it when numeric, and the method delegates to WidgetStore, ReadingWidgets or shared
 * preferences. Several take methods answer fixed null or false values. An exception raised while
 * handling a widget call becomes a WIDGET error result carrying its message.
 */
package app.bible;

import android.content.SharedPreferences;

import com.sylera.lupar12.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Beantwortet Methodenaufrufe aus Dart zu ausstehenden Aktionen und zu den Widgets.
 */
public final class WidgetCallHandler implements MethodCallHandler {
    public final int type;
    public final MainActivity activity;

    public WidgetCallHandler(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    /**
     * Copies every key of a JSON object into an insertion-ordered map; optString turns each value
     * into its string form, so numbers and nested objects reach Dart as text.
     */
    private static final Map toStringMap(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        Sequence sequence = SequencesKt.asSequence(iterator);
        Sequence mappedSequence = SequencesKt.map(sequence, key -> (String) key);
        Map map = new LinkedHashMap();
        Iterator keyIterator = mappedSequence.iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            String value = jsonObject.optString((String) key);
            map.put(key, value);
        }
        return map;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, Result result) {
        switch (type) {
            case 0:
                if ("takePendingAction".equals(methodCall.method)) {
                    String pendingAction = this.activity.pendingAction;
                    // Cleared before replying, so a pending action goes to one call only and a
                    // second call answers null.
                    this.activity.pendingAction = null;

                    result.success(pendingAction);
                } else {
                    result.notImplemented();
                }
                break;
            default:
                Map arguments;
                Number widgetNumber;
                JSONObject selectedVerse;
                String method = methodCall.method;
                SharedPreferences sharedPreferences = WidgetStore.getPrefs(this.activity);

                Object rawArguments = methodCall.arguments();

                // Non-map arguments, such as the list sent with setThemeFolders, leave arguments
                // empty and widgetId null.
                arguments = rawArguments instanceof Map ? (Map)(rawArguments) : null;
                arguments = arguments != null ? arguments : MapsKt.emptyMap();
                Object rawWidgetID = arguments.get("widgetID");
                widgetNumber = rawWidgetID instanceof Number ? (Number)(rawWidgetID) : null;
                // Example: widgetID sent as 12.0 becomes 12 through intValue, while a string
                // widgetID yields null.
                Integer widgetId = widgetNumber != null ? Integer.valueOf(widgetNumber.intValue()) : null;

                try {
                    if (method != null) {
                        switch (method) {
                            case "setThemeFolders": {
                                // Takes the list from the raw arguments, not from the map; a
                                // missing or non-list argument saves an empty list.
                                List folders = rawArguments instanceof List ? (List) rawArguments : null;
                                WidgetStore.saveFolders(this.activity, folders == null ? EmptyList.INSTANCE : folders);
                                result.success(Boolean.TRUE);
                                return;
                            }

                            case "getThemeWidgetAppearance":
                                result.success(WidgetStore.loadStyle(this.activity, widgetId));
                                return;

                            case "setThemeWidgetAppearance":
                                // A missing or negative id is rejected; the catch below turns this
                                // exception into a WIDGET error carrying the message.
                                if (widgetId == null || widgetId < 0) {
                                    throw new IllegalArgumentException("Bitte öffne die Gestaltung am gewünschten Widget.");
                                }
                                WidgetStore.saveStyle(this.activity, widgetId,  arguments);
                                result.success(null);
                                return;

                            case "takePendingThemeStyle":
                                result.success(null);
                                return;

                            case "takePendingRoute": {
                                // The stored route is removed before it is parsed, so a malformed
                                // value fails only this one call, and its parse error still
                                // reaches Dart as a WIDGET error.
                                String pendingRoute = sharedPreferences.getString("pendingRoute", null);

                                sharedPreferences.edit().remove("pendingRoute").apply();
                                Map pendingRouteMap;
                                if (pendingRoute != null) {
                                    Pair[] pairs = new Pair[2];
                                    // The stored JSON needs a route string and an integer id;
                                    // getString and getInt throw JSONException when either is
                                    // missing, and that surfaces as a WIDGET error.
                                    JSONObject pendingRouteJSON = new JSONObject(pendingRoute);
                                    pairs[0] = new Pair("route", pendingRouteJSON.getString("route"));
                                    pairs[1] = new Pair("id", pendingRouteJSON.getInt("id"));
                                    pendingRouteMap = MapsKt.mapOf(pairs);
                                } else {
                                    pendingRouteMap = null;
                                }
                                result.success(pendingRouteMap);
                                return;
                            }

                            case "takePendingVerse":
                            case "takePendingFolder":
                                result.success(null);
                                return;

                            case "setVerse":
                            case "setParallelVerse":
                                // One branch serves both methods; the boolean tells WidgetStore
                                // whether the parallel verse is meant.
                                result.success(WidgetStore.saveVerse(this.activity, arguments, method.equals("setParallelVerse")));
                                return;

                            case "getSelectedVerse":
                            case "getParallelVerse":
                                // widgetId may be null here and is passed on unchanged.
                                selectedVerse = WidgetStore.loadSelectedVerse(this.activity, widgetId, method.equals("getParallelVerse"));
                                result.success(
                                        selectedVerse == null
                                                ? null
                                                : toStringMap(selectedVerse));
                                return;

                            case "setLastReadingPosition":
                                ReadingWidgets.saveReadingPosition(this.activity, arguments);
                                result.success(null);
                                return;

                            case "takePendingParallelSelection":
                            case "takePendingSelection":
                                result.success(Boolean.FALSE);
                                return;
                            default:
                                result.notImplemented();
                                return;
                        }

                    } else {
                        result.notImplemented();
                    }
                } catch (Exception exception) {
                    // Every failure in the widget branch, including JSON errors, is reported to
                    // Dart as a result instead of propagating out of onMethodCall.
                    result.error("WIDGET", exception.getMessage(), null);
                }

                break;
        }
    }
}
