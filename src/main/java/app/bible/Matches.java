/*
 * Value pair of matched passages and matched verses, compared and hashed by both sets so equal
 * results from separate searches count as one.
 */
package app.bible;

public final class Matches {
    public final Object passages;
    public final Object verses;
    public Matches(java.util.Set passages, java.util.Set verses) {
        this.passages = passages;
        this.verses = verses;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Matches)){
            return false;
        } else {
            Matches other = (Matches)obj;
            if (this.passages.equals(other.passages) && this.verses.equals(other.verses)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int passagesHash = this.passages.hashCode();
        // With passage hash 2 and verse hash 5 this gives 5 + 2*31 = 67; swapping the two sets
        // changes the hash.
        return this.verses.hashCode() + passagesHash * 31;
    }

    @Override
    public String toString() {
        return "Matches(passages=" + this.passages + ", verses=" + this.verses + ")";
    }
}
