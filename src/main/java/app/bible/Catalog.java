package app.bible;

import java.util.List;
import java.util.Set;

/**
 * Value holder compared over all four fields; every field must be non-null, or equals and hashCode
 * throw.
 */
public final class Catalog {
    public final List words;
    public final List related;
    public final Set sources;
    public final Object preferred;
    public Catalog(List wordMap, List wordSuffixList, Set translationPreferenceMap, Set involved_books) {
        this.words = wordMap;
        this.related = wordSuffixList;
        this.sources = translationPreferenceMap;
        this.preferred = involved_books;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Catalog)) {
            return false;
        } else {
            Catalog involved_books = (Catalog)obj;
            if (this.words.equals(involved_books.words) && 
                    this.related.equals(involved_books.related) && 
                    this.sources.equals(involved_books.sources) && this.preferred.equals(involved_books.preferred)) {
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
        // Fields are folded in order words, related, sources, preferred: ((w * 31 + r) * 31 + s) *
        // 31 + p.
        return preferredHash + (sourcesHash + (relatedHash + wordsHash * 31) * 31) * 31;
    }

    @Override
    public String toString() {
        return "Catalog(words=" + this.words + ", related=" + this.related + ", sources=" + this.sources + ", preferred=" + this.preferred + ")";
    }
}
