/*
 * Widget providers built on this class pick their behavior with the mode that a subclass passes to
 * the constructor. In mode 0, updates, option changes and three custom broadcast actions all end
 * in WidgetStore.updateWidget. Widget state lives in WidgetStore.getPrefs under keys of the form
 * "name_widgetId", and deleting a widget removes those keys and then calls
 * WidgetStore.scheduleRandomRefresh. In other modes, updates go to ReadingWidgets.updateWidget,
 * and receive and delete fall back to AppWidgetProvider. getProviderClass ties each broadcast to
 * the concrete subclass, so a provider only acts on widget ids bound to its own class.
 */
package app.bible;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sylera.lupar12.CombinedVerseWidget;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 handles its own paging actions and per-widget preferences. Every other mode delegates to
 * ReadingWidgets and the framework defaults.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Set once by the subclass constructor and checked in every callback. Only 0 is special; any
     * other value takes the default branches.
     */
    public final int mode;

    public BaseWidgetProvider(int mode) {
        this.mode = mode;
    }

    /**
     * Only passed to ReadingWidgets.updateWidget, which means it matters only in non-zero modes.
     */
    public boolean isVoiceWidget() {
        return false;
    }

    /**
     * Returns the runtime subclass, so shared code renders, filters and compares under each
     * widget's own class. The CombinedVerseWidget check in onReceive depends on this.
     */
    public Class getProviderClass() { return getClass(); }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id is updated on its own, with one counter shared by both branches. An empty ids
        // array updates nothing.
        int i = 0;
        switch (mode) {
            case 0: {
                int length = ids.length;
                for (; i < length; i++) {
                    int widgetId = ids[i];
                    WidgetStore.updateWidget(context, manager, widgetId, getProviderClass());
                }
                return;
            }
            default: {
                int length = ids.length;
                for (; i < length; i++) {
                    int widgetId = ids[i];
                    ReadingWidgets.updateWidget(context, manager, widgetId, isVoiceWidget());
                }
                return;
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle options) {
        switch (mode) {
            case 0:
                WidgetStore.updateWidget(context, manager, widgetId, getProviderClass());
                return;
            default:
                ReadingWidgets.updateWidget(context, manager, widgetId, isVoiceWidget());
                return;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                if (!Intrinsics.areEqual(intent.getAction(), "com.example.lupar12.WIDGET_PAGE")
                        && !Intrinsics.areEqual(intent.getAction(), "com.example.lupar12.WIDGET_SELECT")
                        && !Intrinsics.areEqual(intent.getAction(), "com.example.lupar12.WIDGET_BACK")) {
                    // Any other action, including the framework's update and delete broadcasts,
                    // goes to super so that onUpdate and onDeleted still run.
                    super.onReceive(context, intent);
                } else {
                    // -1 marks a missing extra, and the check below drops such intents without
                    // touching preferences.
                    int widgetId = intent.getIntExtra("appWidgetId", -1);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    if (widgetId >= 0) {
                        // A null info or provider gives a null class name, which never equals the
                        // provider's name, so widgets that are unknown or belong to another
                        // provider are ignored.
                        AppWidgetProviderInfo info = manager.getAppWidgetInfo(widgetId);
                        ComponentName provider;
                        String className;
                        if (info != null && (provider = info.provider) != null) {
                            className = provider.getClassName();
                        } else {
                            className = null;
                        }
                        // Only handle widgets that belong to this provider
                        if (Intrinsics.areEqual(className, getProviderClass().getName())) {
                            SharedPreferences preferences = WidgetStore.getPrefs(context);
                            String action = intent.getAction();
                            handled: {
                                if (action != null) {
                                    // Switches on the string by hash first, then confirms with
                                    // equals, so a hash collision cannot trigger the wrong branch.
                                    // PAGE and any unmatched action fall through to the paging
                                    // code. The breaks skip it for SELECT and BACK.
                                    int hashCode = action.hashCode();
                                    if (hashCode != "com.example.lupar12.WIDGET_BACK".hashCode()) {
                                        if (hashCode == "com.example.lupar12.WIDGET_SELECT".hashCode()
                                                && action.equals("com.example.lupar12.WIDGET_SELECT")) {
                                            // SELECT stores the chosen source (-1 if the extra is
                                            // missing) and resets the parallel page, so a newly
                                            // chosen source starts at page 0.
                                            preferences.edit()
                                                    .putInt("source_" + widgetId, intent.getIntExtra("source", -1))
                                                    .putInt("parallelPage_" + widgetId, 0).apply();
                                            break handled;
                                        }
                                    } else if (action.equals("com.example.lupar12.WIDGET_BACK")) {
                                        // BACK only clears the source. The stored parallel page
                                        // stays, but later paging writes page_ again because
                                        // getInt then returns -1.
                                        preferences.edit().remove("source_" + widgetId).apply();
                                        break handled;
                                    }
                                }
                                // Paging: the combined widget pages its parallel view while a source is selected
                                String pageKey = Intrinsics.areEqual(getProviderClass(), CombinedVerseWidget.class)
                                        && preferences.getInt("source_" + widgetId, -1) >= 0
                                        ? "parallelPage_" + widgetId : "page_" + widgetId;
                                // Missing page extra stores 0. Example: a combined widget 7 with
                                // source_7=3 receiving page=2 writes parallelPage_7=2. Without a
                                // source it writes page_7=2. apply() updates the in-memory
                                // preferences at once, so the update below reads the new value.
                                preferences.edit().putInt(pageKey, intent.getIntExtra("page", 0)).apply();
                            }
                            // Runs after every one of the three actions, so the widget shows the
                            // preferences just written.
                            WidgetStore.updateWidget(context, manager, widgetId, getProviderClass());
                        }
                    }
                }
                return;
            default:
                super.onReceive(context, intent);
                return;
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        switch (mode) {
            case 0: {
                // One editor collects all removals for every deleted id and is applied once below.
                SharedPreferences.Editor editor = WidgetStore.getPrefs(context).edit();
                for (int widgetId : ids) {
                    // Fifteen per-widget setting names. Removing a key that was never set is
                    // harmless, so partially configured widgets are cleared the same way.
                    Iterable iterable = CollectionsKt.listOf(new String[]{"scope", "book", "frequency", "translation", "ink", "background", "typeface", "size", "folder", "page", "parallelPage", "source", "selectedVerse", "parallelVerse", "configured"});
                    for (Object object : iterable) {
                        editor.remove((String) object + "_" + widgetId);
                    }
                }
                editor.apply();
                // Called once per delete batch, after the removals have been applied.
                WidgetStore.scheduleRandomRefresh(context);
                return;
            }
            default:
                // Non-zero modes keep no per-widget preferences here, so only the framework's
                // handling runs.
                super.onDeleted(context, ids);
                return;
        }
    }
}
