// Stand-in for the Flutter embedding's ViewUtils (io.flutter.util).
package io.flutter.util;

import android.view.View;

/**
 * The real ViewUtils also has static helpers, such as traverseHierarchy; only ViewVisitor is here.
 */
public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }
}
