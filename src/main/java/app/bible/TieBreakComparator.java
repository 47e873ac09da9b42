/*
 * Two-level comparator: the delegate, cast to MappedComparator, decides first, and only a zero
 * result reaches the tie-break. Type 0 breaks ties by ascending passage sort order taken from the
 * owner BibleSearch, using the id's own number when it has none. Any other type breaks ties by the
 * ascending values that the owner map holds for the String keys.
 */
package app.bible;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vergleicht zuerst mit dem übergebenen Comparator und entscheidet Gleichstände
 * über die Buchreihenfolge bzw. die Werte der übergebenen Map.
 */
public final class TieBreakComparator implements Comparator {
    public final Comparator delegate;
    public final Object owner;
    public final int type;

    public TieBreakComparator(Comparator delegate, Object owner, int type) {
        this.type = type;
        this.delegate = delegate;
        this.owner = owner;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        int primaryComparison;
        int fallbackComparison;

        switch (this.type) {
            case 0: {
                BibleSearch bibleSearch = (BibleSearch) owner;
                // When the delegate is a type 0 MappedComparator, higher mapped values come first,
                // and only equal values fall through to the sort order.
                primaryComparison = ((MappedComparator) delegate).compare(p0, p1);
                // Ties on the mapped value fall back to the passage sort order, and to the id itself
                // when it has none.
                if (primaryComparison == 0) {
                    int id = ((Number) p0).intValue();
                    Integer sortOrder = (Integer) ((Map) bibleSearch.sortOrders.getValue()).get(id);
                    // Example: id 7 with sort order 3 against id 2 with none compares 3 to 2, so
                    // id 2 sorts first.
                    Integer first = sortOrder == null ? Integer.valueOf(id) : sortOrder;
                    int otherId = ((Number) p1).intValue();
                    Integer otherSortOrder = (Integer) ((Map) bibleSearch.sortOrders.getValue()).get(otherId);
                    fallbackComparison = kotlin.comparisons.ComparisonsKt.compareValues(first, otherSortOrder == null ? Integer.valueOf(otherId) : otherSortOrder);
                } else {
                    fallbackComparison = primaryComparison;
                }
                return fallbackComparison;
            }
            default: {
                LinkedHashMap names = (LinkedHashMap) owner;
                primaryComparison = ((MappedComparator) delegate).compare(p0, p1);
                if (primaryComparison == 0) {
                    // getValue throws NoSuchElementException for a key absent from the map, so
                    // every compared string must be a key there.
                    fallbackComparison = kotlin.comparisons.ComparisonsKt.compareValues((Comparable) kotlin.collections.MapsKt.getValue(names, (String) p0),
                            (Comparable) kotlin.collections.MapsKt.getValue(names, (String) p1));
                } else {
                    fallbackComparison = primaryComparison;
                }
                return fallbackComparison;
            }
        }
    }
}
