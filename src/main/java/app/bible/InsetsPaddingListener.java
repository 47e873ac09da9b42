/*
 * Pads a view at top and bottom by the system window insets, keeps left and right padding at zero,
 * and returns the insets unconsumed so other views still get them.
 */
package app.bible;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
        return insets;
    }
}
