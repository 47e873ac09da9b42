/*
 * Robolectric smoke run that prints instead of asserting. It starts MainActivity, then binds each
 * widget provider to its own id, delivers an update broadcast to it and reads back the drawn view.
 * Finally it opens the settings activity for the random-verse widget and lists its texts and
 * spinner choices. All text output comes from the texts helper, which walks a view tree depth
 * first.
 */
package com.sylera.lupar12;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start, run by name (mvn -q test -Dtest=AppStart): Android's part under Robolectric. It
 * launches MainActivity, places one widget of each kind, has them drawn, opens the settings screen
 * of the random widget and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() drives create, start and resume, so the Flutter engine exists by the next line.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
        System.out.println("MainActivity started: " + main.getFlutterEngine().getDartExecutor().getClass().getSimpleName() + " up, voice search " + (main.searchController != null ? "ready for the UI" : "missing"));

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // Index order fixes the ids: FixedVerseWidget gets 1, RandomVerseWidget 2, and so on up to
        // VoiceSearchWidget with 7.
        Class<?>[] kinds = {FixedVerseWidget.class, RandomVerseWidget.class, ThemeFolderWidget.class, ParallelVerseWidget.class, CombinedVerseWidget.class, ContinueReadingWidget.class, VoiceSearchWidget.class};
        // Stays -1 until the loop reaches RandomVerseWidget.
        int randomId = -1;
        for (int index = 0; index < kinds.length; index++) {
            ComponentName provider = new ComponentName(app, kinds[index]);
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = provider;
            // The provider has to be installed before bindAppWidgetId can bind an id to it.
            widgets.addInstalledProvider(info);
            int id = index + 1;
            widgets.bindAppWidgetId(id, provider);
            // Android delivers the update broadcast to a new instance of the provider.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
            ((BroadcastReceiver) kinds[index].getDeclaredConstructor().newInstance()).onReceive(app, update);
            // Runs work the provider posted to the main thread, so the remote views are applied
            // before getViewFor reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (kinds[index] == RandomVerseWidget.class) randomId = id;
            View view = widgets.getViewFor(id);
            // getResourceEntryName prints the resource name of the drawn widget's root view.
            System.out.println(kinds[index].getSimpleName() + " #" + id + " [" + app.getResources().getResourceEntryName(view.getId()) + "]: " + texts(view));
        }

        // The widget id travels as EXTRA_APPWIDGET_ID, the extra the settings activity is opened
        // with.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, new Intent(app, WidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, randomId)).setup().get();
        System.out.println("WidgetSettingsActivity for #" + randomId + ":");
        System.out.println("  " + texts(settings.getWindow().getDecorView()));
        for (String key : settings.spinners.keySet()) {
            Spinner spinner = settings.spinners.get(key);
            // isShown is false when the spinner or any ancestor is not visible, so a spinner
            // inside a GONE row prints "(hidden)".
            System.out.println("  " + key + " = " + spinner.getSelectedItem() + (spinner.isShown() ? "" : " (hidden)"));
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    static String texts(View view) {
        // An invisible view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons and edit fields extend TextView, so they are printed here too, without looking
        // at any children.
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\" ";
        StringBuilder out = new StringBuilder();
        // Spinners are skipped here because their selection is printed from settings.spinners
        // instead.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) out.append(texts(((ViewGroup) view).getChildAt(child)));
        } else if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null && view.getContentDescription() != null) {
            out.append("[card: ").append(view.getContentDescription()).append("] ");
        }
        return out.toString();
    }
}
