/*
 * Keeps the hue in the shared HSV array equal to the seek bar's progress, redrawing the
 * saturation/value panel and the preview.
 */
package app.bible;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

public final class HueSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final float[] hsv;
    public final HueSaturationView hueView;
    public final View preview;

    public HueSeekListener(float[] hsv, HueSaturationView hueView, View preview) {
        this.hsv = hsv;
        this.hueView = hueView;
        this.preview = preview;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 to 359 is used directly as hue degrees. fromUser is not checked, so
        // programmatic changes also apply.
        hsv[0] = progress;
        hueView.invalidate();
        preview.setBackgroundColor(Color.HSVToColor(hsv));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
