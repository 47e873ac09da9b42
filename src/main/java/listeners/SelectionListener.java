/*
 * Item-selected listener for the scope spinner: it shows the activity's book row when the selected
 * scope value is "book" and hides it otherwise.
 */
package listeners;

import android.view.View;
import android.widget.AdapterView;

import com.sylera.lupar12.WidgetSettingsActivity;

/**
 * Kind 2: the scope spinner shows the book row only for the "book" scope.
 */
public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final WidgetSettingsActivity activity;

    public SelectionListener(int kind, WidgetSettingsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // GONE rather than INVISIBLE, so the hidden row takes no layout space; "book".equals also
        // yields false when selectedValue returns null.
        activity.bookRow.setVisibility("book".equals(activity.selectedValue("scope")) ? View.VISIBLE : View.GONE);
    }

    /**
     * The row keeps whatever visibility it already had.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
