/*
 * Handles the confirm tap of the widget settings screen by writing each chosen setting to shared
 * preferences under a key ending in the widget id, then refreshing all widgets and finishing the
 * activity. The two flags passed to the constructor decide whether a valid folder is required
 * before anything is saved and whether a size value is stored.
 */
package app.bible;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import com.sylera.lupar12.WidgetSettingsActivity;

import java.util.Arrays;

import kotlin.text.StringsKt;

public final class SaveSettingsClickListener implements View.OnClickListener {
    public final WidgetSettingsActivity activity;
    public final boolean requireFolder;
    public final SharedPreferences prefs;
    public final boolean includeSize;

    public SaveSettingsClickListener(WidgetSettingsActivity activity, boolean requireFolder, SharedPreferences prefs, boolean includeSize) {
        this.activity = activity;
        this.requireFolder = requireFolder;
        this.prefs = prefs;
        this.includeSize = includeSize;
    }

    @Override
    public final void onClick(View view) {
        String folderValue = activity.selectedValue("folder");
        Integer folder = folderValue != null ? StringsKt.toIntOrNull(folderValue) : null;
        // With requireFolder set, a missing, non-numeric or negative folder makes the tap do
        // nothing at all, so the settings screen stays open and nothing is written.
        if (!this.requireFolder || (folder != null && folder.intValue() >= 0)) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("configured_" + activity.widgetId, true);
            // A different folder starts again from the first page.
            if (folder == null || folder.intValue() != prefs.getInt("folder_" + activity.widgetId, -1)) {
                // The reset also runs when no folder was chosen, since a null folder never matches
                // the stored one; the stored source is removed rather than set.
                editor.putInt("page_" + activity.widgetId, 0).remove("source_" + activity.widgetId).putInt("parallelPage_" + activity.widgetId, 0);
            }
            // Only keys that have a spinner on this screen are written, so absent settings keep
            // their stored values; a spinner with no selection passes null to putString, which
            // removes the key.
            for (String key : Arrays.asList("scope", "book", "frequency", "translation", "typeface")) {
                Spinner spinner = activity.spinners.get(key);
                if (spinner != null) {
                    editor.putString(key + "_" + activity.widgetId, activity.selectedValue(key));
                }
            }
            if (folder != null) {
                editor.putInt("folder_" + activity.widgetId, folder.intValue());
            }
            // Size falls back to 20 when nothing is selected or the value is not an integer, e.g.
            // a selection of "large" stores 20 and "18" stores 18.
            if (this.includeSize) {
                String sizeKey = "size_" + activity.widgetId;
                String sizeValue = activity.selectedValue("size");
                int size;
                if (sizeValue != null) {
                    Integer parsedSize = StringsKt.toIntOrNull(sizeValue);
                    size = parsedSize != null ? parsedSize.intValue() : 20;
                } else {
                    size = 20;
                }
                editor.putInt(sizeKey, size);
            }
            for (String key : Arrays.asList("ink", "background")) {
                String color = activity.selectedValue(key);
                // A "custom" choice is replaced by the colour held in selectedValues, or by the
                // fixed fallback string when none is held; a null selection skips the key and
                // leaves the stored colour as it was.
                if ("custom".equals(color)) {
                    color = activity.selectedValues.get(key);
                    if (color == null) {
                        color = "#DEBA70";
                    }
                }
                if (color != null) {
                    editor.putString(key + "_" + activity.widgetId, color);
                }
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            WidgetStore.refreshAllWidgets(activity);
            // The widget id extra goes back with RESULT_OK so the host that started this
            // configuration can accept the widget.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("appWidgetId", activity.widgetId));
            activity.finish();
        }
    }
}
