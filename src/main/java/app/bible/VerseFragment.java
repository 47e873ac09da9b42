/*
 * Value object for one piece of a verse's text, carrying the verse, an index, the text, and a part
 * number together with a parts count; equality and hashing use all five fields.
 */
package app.bible;

public final class VerseFragment {
    public final Verse verse;
    public final int index;
    public final String text;
    public final int part;
    public final int parts;

    public VerseFragment(Verse verse, int index, String text, int part, int parts) {
        this.verse = verse;
        this.index = index;
        this.text = text;
        this.part = part;
        this.parts = parts;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VerseFragment)) return false;
        VerseFragment that = (VerseFragment) other;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.verse, that.verse) &&
               this.index == that.index &&
               kotlin.jvm.internal.Intrinsics.areEqual(this.text, that.text) &&
               this.part == that.part &&
               this.parts == that.parts;
    }

    /**
     * Uses the same fields with the same 31-multiplier scheme as equals, so equal fragments hash
     * alike and a Page, which hashes its fragment list, stays consistent.
     */
    public int hashCode() {
        int result = this.verse.hashCode();
        result = result * 31 + Integer.hashCode(this.index);
        result = result * 31 + this.text.hashCode();
        result = result * 31 + Integer.hashCode(this.part);
        result = result * 31 + Integer.hashCode(this.parts);
        return result;
    }

    public String toString() {
        return "Fragment(verse=" + this.verse + ", index=" + this.index + ", text=" + this.text + ", part=" + this.part + ", parts=" + this.parts + ")";
    }
}
