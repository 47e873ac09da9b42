/*
 * Applies a surface transaction together with the next frame drawn through the attached surface
 * control.
 */
package app.bible;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SurfaceTransactionHelper {
    public static void applyTransaction(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
