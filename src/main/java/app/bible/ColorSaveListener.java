/*
 * Saves the dialog's final HSV color into the activity's selected values as a hex string and shows
 * it on the button.
 */
package app.bible;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import com.sylera.lupar12.WidgetSettingsActivity;

public final class ColorSaveListener implements DialogInterface.OnClickListener {
    public final float[] hsv;
    public final WidgetSettingsActivity activity;
    public final String key;
    public final Button button;

    public ColorSaveListener(float[] hsv, WidgetSettingsActivity widgetSettingsActivity, String key, Button button) {
        this.hsv = hsv;
        this.activity = widgetSettingsActivity;
        this.key = key;
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Masking drops the alpha byte so exactly six hex digits print. For example, 0xFFDEBA70
        // becomes "#DEBA70".
        String hex = String.format("#%06X", Color.HSVToColor(hsv) & 0xFFFFFF);
        activity.selectedValues.put(key, hex);
        button.setText("Farbe: " + hex + " · ändern");
    }
}
