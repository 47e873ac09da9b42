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

import collections.EmptyArgs;
import collections.MapUtil;
import collections.SequenceCollector;
import collections.StopwordSet;
import core.Tuple2;
import functions.TimeoutCallback;
import helpers.RangeHelper;
import ranges.IndexIterator;
import ranges.IndexRange;
import sequences.ItemSequence;
import sequences.IteratorSequences;
import support.MathUtil;
import text.Encodings;

/**
 * One loader per resource, chosen by type. Any type above 8 runs the last query. The caller casts
 * the Object result according to type.
 */
public final class DataLoader implements TimeoutCallback {
    public final int type;
    public final BibleSearch host;

    public DataLoader(BibleSearch host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final Object call() {
        // Checked IO, JSON and SQLite exceptions escape through sneakyThrow, so call() declares
        // none.
        try {
            switch (type) {
                case 0: {
                    InputStream is = host.context.getAssets().open("voice_search/language.json");
                    String text;
                    // Reads the whole asset as UTF-8 in 8192-char chunks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, Encodings.UTF_8), 8192);
                    try {
                        StringWriter writer = new StringWriter();
                        char[] buf = new char[8192];
                        int n = reader.read(buf);
                        // read returns -1 at end of stream, which ends the loop.
                        while (n >= 0) {
                            writer.write(buf, 0, n);
                            n = reader.read(buf);
                        }
                        text = writer.toString();
                    } catch (Throwable e) {
                        // On failure closeFinally gets the reader and the pending exception before
                        // it propagates. On success the reader is closed below.
                        try { throw e; } finally { MathUtil.closeFinally(reader, e); }
                    }
                    reader.close();
                    return new JSONObject(text);
                }
                case 1: {
                    LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
                    // Passage id to sort order, in query row order.
                    host.runQuery("SELECT id,sort_order FROM canonical_passages", EmptyArgs.INSTANCE, new CursorRowMapper(result, 0));
                    return result;
                }
                case 2: {
                    LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
                    // Each row adds two keys, the book's name and its abbreviation.
                    host.runQuery("SELECT id,name,abbreviation FROM books", EmptyArgs.INSTANCE, new CursorRowMapper(result, 1));
                    // Additional spellings that are not in the books table
                    result.putAll(MapUtil.toMap(new Tuple2[]{
                        new Tuple2("genesis", 1), new Tuple2("gen", 1),
                        new Tuple2("exodus", 2), new Tuple2("ex", 2),
                        new Tuple2("levitikus", 3), new Tuple2("lev", 3),
                        new Tuple2("numeri", 4), new Tuple2("num", 4),
                        new Tuple2("deuteronomium", 5), new Tuple2("dtn", 5),
                        new Tuple2("psalm", 19), new Tuple2("spruche", 20),
                        new Tuple2("kohelet", 21), new Tuple2("hoheslied", 22),
                        new Tuple2("jes", 23), new Tuple2("mt", 40), new Tuple2("mat", 40),
                        new Tuple2("mk", 41), new Tuple2("mark", 41),
                        new Tuple2("lk", 42), new Tuple2("luk", 42),
                        new Tuple2("joh", 43), new Tuple2("rom", 45),
                        new Tuple2("1kor", 46), new Tuple2("2kor", 47),
                        new Tuple2("offenb", 66)
                    }));
                    return result;
                }
                case 3: {
                    // getJSONArray throws JSONException if "stopwords" is missing.
                    JSONArray words = ((JSONObject) host.languageJson.getValue()).getJSONArray("stopwords");
                    IndexRange range = RangeHelper.until(0, words.length());
                    ArrayList list = new ArrayList(SequenceCollector.size(range));
                    Iterator it = range.iterator();
                    // Walks indexes 0 until length. An empty array yields an empty set.
                    while (((IndexIterator) it).hasMore) {
                        list.add(words.getString(((IndexIterator) it).nextInt()));
                    }
                    return StopwordSet.toSet(list);
                }
                case 4: {
                    JSONObject special = ((JSONObject) host.languageJson.getValue()).getJSONObject("special");
                    Iterator<String> iterator = special.keys();
                    ItemSequence keys = IteratorSequences.asSequence(iterator);
                    Map<String, String> result = new LinkedHashMap<>();
                    for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
                        Object key = keyIterator.next();
                        // Keeps the JSON key iteration order. Values must be readable as strings.
                        result.put((String) key, special.getString((String) key));
                    }
                    return result;
                }
                case 5:
                    return host.readJsonLists("concepts");
                case 6:
                    return host.readJsonLists("equivalents");
                case 7: {
                    JSONArray terms = ((JSONObject) host.languageJson.getValue()).getJSONArray("vocabulary");
                    IndexRange range = RangeHelper.until(0, terms.length());
                    ArrayList list = new ArrayList(SequenceCollector.size(range));
                    Iterator it = range.iterator();
                    while (((IndexIterator) it).hasMore) {
                        list.add(terms.getString(((IndexIterator) it).nextInt()));
                    }
                    // Returned as a list, so order and duplicates are kept, unlike the stopword
                    // set.
                    return list;
                }
                case 8: {
                    // The bundled database is copied to internal storage once and opened read-only
                    File target = new File(host.context.getFilesDir(), "voice_search_354_163_original120855_bdf2026_20261129.sqlite");
                    // The copy goes to a .tmp file and is renamed only once it is complete. An
                    // interrupted copy therefore never passes this exists check.
                    if (!target.exists()) {
                        // A .tmp file left by an earlier failed run is overwritten by
                        // FileOutputStream.
                        File tmp = new File(target.getPath() + ".tmp");
                        InputStream input = host.context.getAssets().open("voice_search/bible.sqlite");
                        try {
                            FileOutputStream output = new FileOutputStream(tmp);
                            try {
                                RangeHelper.copyTo(input, output);
                            } catch (Throwable copyError) {
                                try { throw copyError; } finally { MathUtil.closeFinally(output, copyError); }
                            }
                            output.close();
                        } catch (Throwable e) {
                            try { throw e; } finally {
                                MathUtil.closeFinally(input, e);
                            }
                        }
                        input.close();
                        // renameTo reports failure by returning false, which is turned into an
                        // exception here.
                        if (!tmp.renameTo(target)) {
                            throw new IllegalStateException("Die lokalen Bibeldaten konnten nicht eingerichtet werden.");
                        }
                    }
                    return SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                }
                case 9:
                    // All passage ids. The default branch keeps only ids linked to at least one
                    // verse with non-blank text.
                    return host.queryIds("SELECT id FROM canonical_passages", EmptyArgs.INSTANCE);
                default:
                    return host.queryIds("SELECT DISTINCT vc.canonical_id FROM verse_canonical vc JOIN verses v ON v.id=vc.verse_id WHERE trim(v.text)<>''", EmptyArgs.INSTANCE);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable leaves undeclared. The RuntimeException
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
