package app.bible;

import kotlin.Lazy;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type 0 compares Integer ids and type 1 Strings by the values the map holds for them; any other
 * type treats the map as a BibleSearch and uses its book aliases.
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
                Lazy bookAliases = ((BibleSearch) map).auxiliary;
                Integer valueOf2 = (Integer) ((Map) bookAliases.getValue()).get(id);
                // An id without an alias entry sorts by its own number, so aliased and unaliased
                // ids share one scale.
                Integer num = valueOf2 != null ? valueOf2 : Integer.valueOf(id);
                int id2 = ((Number) p1).intValue();
                Integer num4 = (Integer) ((Map) bookAliases.getValue()).get(id2);
                return kotlin.comparisons.ComparisonsKt.compareValues(num, num4 != null ? num4 : Integer.valueOf(id2));
            }
        }
    }
}
