/*
 * Immutable value for one widget verse, whose equality and hash cover all three fields, so two
 * verses with the same source id, reference and text count as one.
 */
package app.bible;

/**
 * A verse shown by a widget. sourceId is -1 when the verse has no source id.
 */
public final class Verse {
    public final int sourceId;
    public final String reference;
    public final String text;

    public Verse(int sourceId, String reference, String text) {
        this.sourceId = sourceId;
        this.reference = reference;
        this.text = text;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Verse)) return false;
        Verse that = (Verse) other;
        // Intrinsics.areEqual compares without failing on null, so equals accepts a null reference
        // or text.
        return this.sourceId == that.sourceId &&
               kotlin.jvm.internal.Intrinsics.areEqual(this.reference, that.reference) &&
               kotlin.jvm.internal.Intrinsics.areEqual(this.text, that.text);
    }

    public int hashCode() {
        // The usual multiply-by-31 mix over the three fields; it calls hashCode on reference and
        // text directly, so both must be non-null here.
        int result = Integer.hashCode(this.sourceId);
        result = result * 31 + this.reference.hashCode();
        result = result * 31 + this.text.hashCode();
        return result;
    }

    public String toString() {
        return "Verse(sourceId=" + this.sourceId + ", reference=" + this.reference + ", text=" + this.text + ")";
    }
}
