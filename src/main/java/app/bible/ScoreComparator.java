/*
 * Ascending comparator chosen by type: type 0 orders Pairs by their Integer first component, and
 * any other type orders Sets by size, smaller sets first.
 */
package app.bible;

import kotlin.Pair;

import java.util.Comparator;
import java.util.Set;

public final class ScoreComparator implements Comparator {
    public final int type;

    public ScoreComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        switch (type) {
            case 0:
                // A null first component sorts before any number, because compareValues treats
                // null as smallest.
                Integer first0 = (Integer) ((Pair) p0).getFirst();
                Integer first1 = (Integer) ((Pair) p1).getFirst();
                return kotlin.comparisons.ComparisonsKt.compareValues(first0, first1);
            case 1:
                return kotlin.comparisons.ComparisonsKt.compareValues(((Set) p0).size(), ((Set) p1).size());
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((Set) p0).size(), ((Set) p1).size());
        }
    }
}
