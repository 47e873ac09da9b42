/*
 * Immutable value holder for a search's word list, related list, source set and preferred set.
 * Equality, hashing and text form all cover the four fields in the same order, so catalogs built
 * from equal collections compare equal and hash alike.
 */
package app.bible;

import java.util.List;
import java.util.Set;

public final class Catalog {
    public final List words;
    public final List related;
    public final Set sources;
    public final Object preferred;
    public Catalog(List words, List related, Set sources, Set preferred) {
        this.words = words;
        this.related = related;
        this.sources = sources;
        this.preferred = preferred;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Catalog)) {
            return false;
        } else {
            Catalog other = (Catalog)obj;
            // This catalog's own fields are dereferenced directly, so a null field throws
            // NullPointerException here and in hashCode.
            if (this.words.equals(other.words) && 
                    this.related.equals(other.related) && 
                    this.sources.equals(other.sources) && this.preferred.equals(other.preferred)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int wordsHash = this.words.hashCode();
        int relatedHash = this.related.hashCode();
        int sourcesHash = this.sources.hashCode();
        int preferredHash = this.preferred.hashCode();
        // Folds the hashes with 31 in field order: with hashes 1, 2, 3, 4 the result is
        // ((1*31+2)*31+3)*31+4 = 31810.
        return preferredHash + (sourcesHash + (relatedHash + wordsHash * 31) * 31) * 31;
    }

    @Override
    public String toString() {
        return "Catalog(words=" + this.words + ", related=" + this.related + ", sources=" + this.sources + ", preferred=" + this.preferred + ")";
    }
}
