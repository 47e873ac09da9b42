/*
 * Groups verse fragments into one page; equality, hash code and text form all come from the
 * fragment list, so pages whose lists hold equal fragments in the same order are equal.
 */
package app.bible;

import java.util.List;

public final class Page {
    public final List<VerseFragment> items;

    public Page(List<VerseFragment> items) {
        this.items = items;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Page)) return false;
        Page that = (Page) other;
        return this.items.equals(that.items);
    }

    public int hashCode() {
        return this.items.hashCode();
    }

    public String toString() {
        return "Page(items=" + this.items + ")";
    }
}
