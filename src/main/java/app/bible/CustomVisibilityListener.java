package app.bible;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.sylera.lupar12.WidgetSettingsActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps the color button's visibility in step with the value selected for key.
 */
public final class CustomVisibilityListener implements AdapterView.OnItemSelectedListener {
    public final Button button;
    public final WidgetSettingsActivity activity;
    public final String key;

    public CustomVisibilityListener(Button button, WidgetSettingsActivity widgetSettingsActivity, String key) {
        this.button = button;
        this.activity = widgetSettingsActivity;
        this.key = key;
    }

    /**
     * Visibility follows activity.selectedValue(key), not position. GONE, so a hidden button takes
     * no space.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The color button is only shown for the "custom" choice
        button.setVisibility(Intrinsics.areEqual(activity.selectedValue(key), "custom") ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
