/*
 * Widget provider that passes 0 to the base constructor and names itself as provider class. It
 * keeps a repeating refresh going, because each update and each refresh broadcast reschedules the
 * next one through WidgetStore.
 */
package com.sylera.lupar12;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.bible.BaseWidgetProvider;
import app.bible.WidgetStore;

public final class RandomVerseWidget extends BaseWidgetProvider {
    public final Class<?> providerClass = RandomVerseWidget.class;

    public RandomVerseWidget() {
        super(0);
    }

    @Override
    public final Class<?> getProviderClass() {
        return providerClass;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A refresh broadcast redraws every placed instance of this provider and schedules the
        // next refresh. It returns early, so the base receiver never sees this action.
        if ("com.example.lupar12.WIDGET_RANDOM_REFRESH".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, getProviderClass()));
            for (int id : ids) WidgetStore.updateWidget(context, manager, id, getProviderClass());
            WidgetStore.scheduleRandomRefresh(context);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        super.onUpdate(context, manager, ids);
        // Placing or updating any instance therefore also schedules the refresh.
        WidgetStore.scheduleRandomRefresh(context);
    }
}
