package app.bible;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vergleicht zuerst mit dem übergebenen Comparator und entscheidet Gleichstände
 * über die Buchreihenfolge bzw. die Werte der übergebenen Map.
 */
public final class TieBreakComparator implements Comparator {
    /**
     * Must be a MappedComparator; any other Comparator fails with a ClassCastException.
     */
    public final Comparator delegate;
    public final Object owner;
    public final int type;

    public TieBreakComparator(Comparator preference, Object owner, int type) {
        this.type = type;
        this.delegate = preference;
        this.owner = owner;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        int primaryComparison;
        int fallbackComparison;

        switch (this.type) {
            case 0: {
                BibleSearch bibleSearch = (BibleSearch) owner;
                primaryComparison = ((MappedComparator) delegate).compare(p0, p1);
                // Ties on the mapped value fall back to the book alias rank, and to the id itself
                // when it has no alias.
                if (primaryComparison == 0) {
                    int id = ((Number) p0).intValue();
                    Integer priorityOne = (Integer) ((Map) bibleSearch.auxiliary.getValue()).get(id);
                    Integer first = priorityOne == null ? Integer.valueOf(id) : priorityOne;
                    int id1 = ((Number) p1).intValue();
                    Integer valueOf = (Integer) ((Map) bibleSearch.auxiliary.getValue()).get(id1);
                    fallbackComparison = kotlin.comparisons.ComparisonsKt.compareValues(first, valueOf == null ? Integer.valueOf(id1) : valueOf);
                } else {
                    fallbackComparison = primaryComparison;
                }
                return fallbackComparison;
            }
            default: {
                LinkedHashMap fallbackPriorityMap = (LinkedHashMap) owner;
                primaryComparison = ((MappedComparator) delegate).compare(p0, p1);
                // Ties fall back to the values in the owner map, compared in p0, p1 order.
                if (primaryComparison == 0) {
                    fallbackComparison = kotlin.comparisons.ComparisonsKt.compareValues((Comparable) kotlin.collections.MapsKt.getValue(fallbackPriorityMap, (String) p0),
                            (Comparable) kotlin.collections.MapsKt.getValue(fallbackPriorityMap, (String) p1));
                } else {
                    fallbackComparison = primaryComparison;
                }
                return fallbackComparison;
            }
        }
    }
}
