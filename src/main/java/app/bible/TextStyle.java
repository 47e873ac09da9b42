/*
 * Immutable text style of ink colour, background, size, typeface and a compact flag, compared as a
 * value: two styles are equal when all five fields match.
 */
package app.bible;

import android.graphics.Typeface;

public final class TextStyle {
    public final int ink;
    public final int background;
    public final float size;
    public final Typeface face;
    public final boolean compact;

    public TextStyle(int ink, int background, float size, Typeface face, boolean compact) {
        this.ink = ink;
        this.background = background;
        this.size = size;
        this.face = face;
        this.compact = compact;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TextStyle)) return false;
        TextStyle that = (TextStyle) other;
        // Sizes are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // unlike with ==.
        return this.ink == that.ink &&
               this.background == that.background &&
               Float.compare(this.size, that.size) == 0 &&
               kotlin.jvm.internal.Intrinsics.areEqual(this.face, that.face) &&
               this.compact == that.compact;
    }

    /**
     * Folds the same five fields as equals in declaration order with the multiplier 31, so equal
     * styles always hash alike.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.ink);
        result = result * 31 + Integer.hashCode(this.background);
        result = result * 31 + Float.hashCode(this.size);
        result = result * 31 + this.face.hashCode();
        result = result * 31 + Boolean.hashCode(this.compact);
        return result;
    }

    public String toString() {
        return "Style(ink=" + this.ink + ", background=" + this.background + ", size=" + this.size + ", face=" + this.face + ", compact=" + this.compact + ")";
    }
}
