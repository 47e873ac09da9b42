/*
 * Opens a color picker for one settings key. The stored hex value seeds a three-element HSV array,
 * which a saturation/value panel, a hue seek bar and a preview strip all share. Confirming hands
 * that same array to ColorSaveListener, while cancelling closes the dialog without writing
 * anything back to activity.selectedValues.
 */
package app.bible;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.sylera.lupar12.WidgetSettingsActivity;

public final class ColorDialogOpener implements View.OnClickListener {
    public final WidgetSettingsActivity activity;
    public final String key;
    public final Button button;

    public ColorDialogOpener(Button button, WidgetSettingsActivity activity, String key) {
        this.activity = activity;
        this.key = key;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        final float[] hsv = new float[3];
        String stored = activity.selectedValues.get(key);
        if (stored == null) {
            // Default when the key has no value yet. Any stored value must be a string
            // Color.parseColor accepts, or it throws IllegalArgumentException.
            stored = "#DEBA70";
        }
        Color.colorToHSV(Color.parseColor(stored), hsv);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(12));
        final View preview = new View(activity);
        preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48)));
        preview.setBackgroundColor(Color.HSVToColor(hsv));
        final HueSaturationView hueSaturationView = new HueSaturationView(activity, hsv, preview);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(190));
        layoutParams.topMargin = activity.dp(14);
        linearLayout.addView(hueSaturationView, layoutParams);
        SeekBar seekBar = new SeekBar(activity);
        // Range 0 to 359 matches hue degrees. The cast below truncates, so a stored hue of 42.7
        // starts the bar at 42.
        seekBar.setMax(359);
        seekBar.setProgress((int) hsv[0]);
        // The rainbow drawable is only a visual guide. The hue comes from the progress value
        // through HueSeekListener.
        seekBar.setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}));
        seekBar.setOnSeekBarChangeListener(new HueSeekListener(hsv, hueSaturationView, preview));
        linearLayout.addView(seekBar);
        linearLayout.addView(preview);
        // The title depends only on whether the key is "ink". Every other key gets the second
        // title.
        new AlertDialog.Builder(activity).setTitle(key.equals("ink") ? "Schriftfarbe" : "Hintergrundfarbe").setView(linearLayout).setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", new ColorSaveListener(hsv, activity, key, button)).show();
    }
}
