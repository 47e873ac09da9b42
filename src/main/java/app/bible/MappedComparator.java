package app.bible;

import kotlin.Lazy;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type 0 compares Integer ids and type 1 Strings by the values the map holds for them; any other
 * type treats the map as a BibleSearch and uses its passage sort orders.
 */
public final class MappedComparator implements Comparator {
    public final int type;
    public final Object map;

    public MappedComparator(int type, Object map) {
        this.type = type;
        this.map = map;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        switch (type) {
            case 0: {
                // absteigend nach dem zugeordneten Wert
                int id = ((Number) p1).intValue();
                LinkedHashMap values = (LinkedHashMap) map;
                return kotlin.comparisons.ComparisonsKt.compareValues((Comparable) kotlin.collections.MapsKt.getValue(values, id),
                        (Comparable) kotlin.collections.MapsKt.getValue(values, ((Number) p0).intValue()));
            }
            // Arguments are swapped here as in type 0, so the order is the reverse of the mapped
            // values.
            case 1: {
                String str = (String) p1;
                LinkedHashMap values = (LinkedHashMap) map;
                return kotlin.comparisons.ComparisonsKt.compareValues((Comparable) kotlin.collections.MapsKt.getValue(values, str), (Comparable) kotlin.collections.MapsKt.getValue(values, (String) p0));
            }
            default: {
                // aufsteigend nach Buchreihenfolge, sonst nach der Id selbst
                int id = ((Number) p0).intValue();
                Lazy sortOrders = ((BibleSearch) map).sortOrders;
                Integer sortOrder = (Integer) ((Map) sortOrders.getValue()).get(id);
                // An id without a sort order sorts by its own number, so ids with and without one
                // share one scale.
                Integer rank = sortOrder != null ? sortOrder : Integer.valueOf(id);
                int otherId = ((Number) p1).intValue();
                Integer otherSortOrder = (Integer) ((Map) sortOrders.getValue()).get(otherId);
                return kotlin.comparisons.ComparisonsKt.compareValues(rank, otherSortOrder != null ? otherSortOrder : Integer.valueOf(otherId));
            }
        }
    }
}
