/*
 * Draws a panel for the current hue, with saturation across and brightness down, and turns touches
 * into saturation and value in the shared HSV array, recoloring the preview. HueSeekListener
 * invalidates it when the hue changes.
 */
package app.bible;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.sylera.lupar12.WidgetSettingsActivity;

import kotlin.ranges.RangesKt;

public final class HueSaturationView extends View {
    public final float[] hsv;
    public final View preview;
    /**
     * One paint is reused for both layers, and its shader is cleared after drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HueSaturationView(WidgetSettingsActivity activity, float[] hsv, View preview) {
        super(activity);
        this.hsv = hsv;
        this.preview = preview;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        // The pure hue at full saturation and value forms the right edge of the first layer.
        int hueColor = Color.HSVToColor(new float[]{this.hsv[0], 1.0f, 1.0f});
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // Horizontal: white to full hue (saturation); vertical: transparent to black (value)
        LinearGradient gradient = new LinearGradient(0.0f, 0.0f, width, 0.0f, Color.WHITE, hueColor, tileMode);
        paint.setShader(gradient);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        float height = this.getHeight();
        // Color 0 is fully transparent, so the top keeps the first layer and the bottom fades to
        // black.
        paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, 0, Color.BLACK, tileMode));
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        paint.setShader(null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true on DOWN keeps the following MOVE events coming.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // For example, a touch at x=50 on a 200-px-wide view gives saturation 0.25. Touches
            // outside the view clamp to 0 or 1.
            float saturation = RangesKt.coerceIn(motionEvent.getX() / this.getWidth(), 0f, 1f);
            hsv[1] = saturation;
            // Y is inverted so the top is full brightness. For example, y=0 gives 1 and the bottom
            // edge gives 0.
            hsv[2] = RangesKt.coerceIn(1.0f - motionEvent.getY() / this.getHeight(), 0f, 1f);
            this.preview.setBackgroundColor(Color.HSVToColor(hsv));
            return true;
        }
        // Other actions such as UP go to View. No redraw is needed on touch, because the panel
        // depends only on the hue.
        return super.onTouchEvent(motionEvent);
    }
}
