package app.bible;

import android.database.Cursor;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import util.TextNormalizer;

/**
 * Row callback filling target. Mode 0 reads the columns (id, sort_order), and any other mode reads
 * (id, name, abbreviation).
 */
public final class CursorRowMapper implements Function1 {
    public final int mode;
    public final LinkedHashMap target;

    public CursorRowMapper(LinkedHashMap target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object object) {
        Cursor cursor = (Cursor) object;
        switch (this.mode) {
            case 0: {
                // Passage id to sort order
                Integer id = cursor.getInt(0);
                // A repeated id keeps the sort order of the last row.
                Integer sortOrder = cursor.getInt(1);
                this.target.put(id, sortOrder);
                break;
            }
            default: {
                // Normalized book name and abbreviation, without spaces, to book id
                String name = cursor.getString(1);
                // Spaces are removed after normalizing, so a name written with spaces is keyed in
                // its joined form.
                String nameKey = TextNormalizer.normalize(name).replace(" ", "");
                Integer id = cursor.getInt(0);
                target.put(nameKey, id);
                String abbreviation = cursor.getString(2);
                // Written after the name. If both map to the same key, one entry remains, and
                // later rows overwrite earlier rows that share a key.
                target.put(TextNormalizer.normalize(abbreviation).replace(" ", ""), cursor.getInt(0));
                break;
            }
        }
        // The map is the only output. The return value is just Unit.
        return Unit.INSTANCE;
    }
}
