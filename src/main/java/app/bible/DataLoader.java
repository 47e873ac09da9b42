/*
 * Builds the data that BibleSearch needs, with type choosing what invoke returns. Type 0 parses
 * the language JSON asset, and types 3, 4 and 7 read stopwords, special mappings and vocabulary
 * from host.json. Types 1 and 2 fill lookup maps from database queries through CursorRowMapper,
 * and 5 and 6 delegate to loadWordGroups. Type 8 copies the bundled database to internal storage
 * if needed and opens it. Type 9 and the default return id lists from queries.
 */
package app.bible;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

public final class DataLoader implements Function0 {
    /**
     * Values above 9, and negative values, reach the default query.
     */
    public final int type;
    public final BibleSearch host;

    public DataLoader(BibleSearch host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        // Checked IO, JSON and SQLite exceptions escape through sneakyThrow, so invoke() declares
        // none.
        try {
            switch (type) {
                case 0: {
                    InputStream is = host.context.getAssets().open("voice_search/language.json");
                    String text;
                    // Reads the whole asset as UTF-8 in 8192-char chunks until read returns -1. An
                    // empty file yields "", and the JSONObject constructor then throws.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8), 8192);
                    try {
                        StringWriter writer = new StringWriter();
                        char[] buf = new char[8192];
                        int n = reader.read(buf);
                        while (n >= 0) {
                            writer.write(buf, 0, n);
                            n = reader.read(buf);
                        }
                        text = writer.toString();
                    } catch (Throwable e) {
                        // closeFinally closes the reader without losing the original exception,
                        // which is then rethrown. The success path closes it just after.
                        try { throw e; } finally { CloseableKt.closeFinally(reader, e); }
                    }
                    reader.close();
                    return new JSONObject(text);
                }
                case 1: {
                    LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
                    host.query("SELECT id,sort_order FROM canonical_passages", EmptyList.INSTANCE, new CursorRowMapper(result, 0));
                    return result;
                }
                case 2: {
                    LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
                    // CursorRowMapper mode 1 adds two keys per row, the normalized name and the
                    // normalized abbreviation, both with spaces removed.
                    host.query("SELECT id,name,abbreviation FROM books", EmptyList.INSTANCE, new CursorRowMapper(result, 1));
                    // Additional spellings that are not in the books table
                    result.putAll(MapsKt.mapOf(new Pair[]{
                        new Pair("genesis", 1), new Pair("gen", 1),
                        new Pair("exodus", 2), new Pair("ex", 2),
                        new Pair("levitikus", 3), new Pair("lev", 3),
                        new Pair("numeri", 4), new Pair("num", 4),
                        new Pair("deuteronomium", 5), new Pair("dtn", 5),
                        new Pair("psalm", 19), new Pair("spruche", 20),
                        new Pair("kohelet", 21), new Pair("hoheslied", 22),
                        new Pair("jes", 23), new Pair("mt", 40), new Pair("mat", 40),
                        new Pair("mk", 41), new Pair("mark", 41),
                        new Pair("lk", 42), new Pair("luk", 42),
                        new Pair("joh", 43), new Pair("rom", 45),
                        new Pair("1kor", 46), new Pair("2kor", 47),
                        new Pair("offenb", 66)
                    }));
                    // The fixed pairs are added after the query, so if a normalized table entry
                    // equals one of these keys, the fixed id wins.
                    return result;
                }
                case 3: {
                    JSONArray words = ((JSONObject) host.json.getValue()).getJSONArray("stopwords");
                    // until(0, n) covers 0 to n-1, so an empty array gives an empty set, and
                    // repeated stopwords collapse into one entry.
                    IntRange range = RangesKt.until(0, words.length());
                    ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator it = range.iterator();
                    while (it.hasNext()) {
                        list.add(words.getString(((IntIterator) it).nextInt()));
                    }
                    return CollectionsKt.toSet(list);
                }
                case 4: {
                    JSONObject special = ((JSONObject) host.json.getValue()).getJSONObject("special");
                    // Every key of the "special" object is mapped to its string value. The
                    // LinkedHashMap keeps the keys' iteration order.
                    Iterator<String> iterator = special.keys();
                    Sequence keys = SequencesKt.asSequence(iterator);
                    Map<String, String> result = new LinkedHashMap<>();
                    for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
                        Object key = keyIterator.next();
                        result.put((String) key, special.getString((String) key));
                    }
                    return result;
                }
                case 5:
                    return host.loadWordGroups("concepts");
                case 6:
                    return host.loadWordGroups("equivalents");
                case 7: {
                    JSONArray terms = ((JSONObject) host.json.getValue()).getJSONArray("vocabulary");
                    IntRange range = RangesKt.until(0, terms.length());
                    ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator it = range.iterator();
                    while (it.hasNext()) {
                        list.add(terms.getString(((IntIterator) it).nextInt()));
                    }
                    // Unlike the stopwords, vocabulary stays a list, keeping order and duplicates.
                    return list;
                }
                case 8: {
                    // The bundled database is copied to internal storage once and opened read-only
                    File target = new File(host.context.getFilesDir(), "voice_search_354_163_original120855_bdf2026_20261129.sqlite");
                    // The copy happens only when the target is missing. Once it exists it is
                    // reused as is and never recopied.
                    if (!target.exists()) {
                        // Copying to a .tmp file and renaming it means a partial copy never
                        // carries the target name. The next attempt starts over, because
                        // FileOutputStream truncates the temp file.
                        File tmp = new File(target.getPath() + ".tmp");
                        InputStream input = host.context.getAssets().open("voice_search/bible.sqlite");
                        try {
                            FileOutputStream output = new FileOutputStream(tmp);
                            try {
                                ByteStreamsKt.copyTo(input, output, 8192);
                            } catch (Throwable copyError) {
                                try { throw copyError; } finally { CloseableKt.closeFinally(output, copyError); }
                            }
                            output.close();
                        } catch (Throwable e) {
                            try { throw e; } finally {
                                CloseableKt.closeFinally(input, e);
                            }
                        }
                        input.close();
                        // A failed rename throws, so the caller never opens a missing file.
                        if (!tmp.renameTo(target)) {
                            throw new IllegalStateException("Die lokalen Bibeldaten konnten nicht eingerichtet werden.");
                        }
                    }
                    // Opened read-only, so queries against it cannot modify the copy.
                    return SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                }
                case 9:
                    return host.queryIds("SELECT id FROM canonical_passages", EmptyList.INSTANCE);
                default:
                    // Ids of canonical passages linked to at least one verse whose text is not
                    // blank once trimmed.
                    return host.queryIds("SELECT DISTINCT vc.canonical_id FROM verse_canonical vc JOIN verses v ON v.id=vc.verse_id WHERE trim(v.text)<>''", EmptyList.INSTANCE);
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so this throws t itself. The RuntimeException return
     * type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
