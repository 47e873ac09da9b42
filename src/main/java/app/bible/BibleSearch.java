/*
 * Searches a Bible text database stored in SQLite and returns JSON-ready maps of passage ids,
 * parallels and theme counts. Word lists, stems, book ids and the database itself are held in
 * Kotlin Lazy fields, so each is read on first use; close releases the database only if it was
 * opened. search picks one of three strategies: a single word gets full-text search plus
 * expansion, a book-chapter-verse reference is looked up directly, and anything else becomes
 * keyword search with intersection, spelling correction and scoring. The raw Catalog is cached per
 * trimmed input, and only then filtered by range and availability, so a repeated query with a
 * different range skips the search. Every database access goes through query, which binds
 * arguments as strings and hands each row to a callback.
 */
package app.bible;

import app.webview.ActionLambda;
import app.webview.ResultCallback;
import app.webview.TransformLambda;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import util.TextNormalizer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the lazily loaded search resources and a one-entry cache of the last search. The cache
 * fields are plain mutable fields written by search.
 */
public final class BibleSearch implements AutoCloseable {
    public final Context context;
    /**
     * Holds a JSONObject; loadWordGroups reads named arrays of word groups from it.
     */
    public final Lazy json;
    /**
     * Set of normalized words. They are left out of keywords, block expansion of a single-word
     * query, and cannot become spelling candidates.
     */
    public final Lazy stopwords;
    /**
     * Map from word to stem. stem checks it before any suffix is stripped.
     */
    public final Lazy stems;
    /**
     * Word groups used in single-word search, where synonymsFor is called with prefix matching on.
     */
    public final Lazy synonyms;
    /**
     * Word groups used in keyword search, where synonymsFor is called with prefix matching off.
     */
    public final Lazy relatedWords;
    /**
     * List of known words scanned for spellings one edit away from a query word.
     */
    public final Lazy vocabulary;
    /**
     * The SQLiteDatabase. It is opened by the first query call, and close checks isInitialized
     * before touching it.
     */
    public final Lazy database;
    /**
     * The passage id set returned for the range "all".
     */
    public final Lazy allPassages;
    /**
     * Passage id set intersected with the range in search and parallelsOf, so results and
     * parallels outside it are dropped.
     */
    public final Lazy availablePassages;
    public final Lazy sortOrders;
    /**
     * Map from a normalized book name with spaces removed to an Integer book id, used to resolve
     * references.
     */
    public final Lazy bookIds;
    /**
     * Trimmed input of the last search, compared verbatim, so inputs that differ only in case are
     * cached separately.
     */
    public String lastQuery;
    /**
     * Catalog for lastQuery, stored before range filtering. It is written together with lastQuery,
     * so it is never null when lastQuery matches.
     */
    public Catalog lastResult;

    /**
     * Only wraps each loader in Lazy; no file or database is read until a field's getValue is
     * first called.
     */
    public BibleSearch(Context context) {
        this.context = context;
        this.json = LazyKt.lazy(new DataLoader(this, 0));
        this.stopwords = LazyKt.lazy(new DataLoader(this, 3));
        this.stems = LazyKt.lazy(new DataLoader(this, 4));
        this.synonyms = LazyKt.lazy(new DataLoader(this, 5));
        this.relatedWords = LazyKt.lazy(new DataLoader(this, 6));
        this.vocabulary = LazyKt.lazy(new DataLoader(this, 7));
        this.database = LazyKt.lazy(new DataLoader(this, 8));
        this.allPassages = LazyKt.lazy(new DataLoader(this, 9));
        this.availablePassages = LazyKt.lazy(new DataLoader(this, 10));
        this.sortOrders = LazyKt.lazy(new DataLoader(this, 1));
        this.bookIds = LazyKt.lazy(new DataLoader(this, 2));
    }

    /**
     * Returns the union of every group with a member that equals word, is at least 4 characters
     * long and a prefix of word, or, when matchPrefixes is set and word has at least 4 characters,
     * starts with word. Example: for word "liebe" and group ["lieb","herz"], "lieb" has length 4
     * and prefixes "liebe", so both words are returned. If no group matches, the result is empty.
     */
    public static Set synonymsFor(String word, List groups, boolean matchPrefixes) {
        ArrayList<List> matchingGroups = new ArrayList();
        for (Object element : groups) {
            List group = (List) element;
            // Empty groups are skipped.
            if (group == null || !group.isEmpty()) {
                Iterator it = group.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String candidate = (String) it.next();
                    if (Intrinsics.areEqual(candidate, word) || ((candidate.length() >= 4 && word.startsWith(candidate)) || (matchPrefixes && word.length() >= 4 && candidate.startsWith(word)))) {
                        matchingGroups.add(group);
                        // One matching member is enough, so a group is added at most once.
                        break;
                    }
                }
            }
        }
        ArrayList merged = new ArrayList();
        for (List group : matchingGroups) {
            merged.addAll(group);
        }
        // Duplicates from overlapping groups collapse into a single set.
        return CollectionsKt.toSet(merged);
    }

    /**
     * Returns true when a candidate equals word, or word has at least 4 characters and some
     * candidate starts with it. Example: "gnad" matches "gnade", but "gna" matches only the exact
     * string "gna". An empty list gives false.
     */
    public static boolean matchesAny(String word, List candidates) {
        if (candidates.isEmpty()) {
            return false;
        }
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String candidate = (String) it.next();
            if (Intrinsics.areEqual(candidate, word) || (word.length() >= 4 && candidate.startsWith(word))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the comma-separated parameter list for an IN clause, e.g. 3 gives "?,?,?". A count of
     * 0 gives an empty string, so callers only pass non-empty batches.
     */
    public static String placeholders(int count) {
        List marks = new ArrayList(count);
        for (int index = 0; index < count; index++) {
            marks.add("?");
        }
        return String.join(",", marks);
    }

    /**
     * Sorts the terms, drops those of one character and joins the rest with " OR ", each passed
     * through TransformLambda(5). The limit -1 means no truncation. Example: {"lieb","a","gnad"}
     * keeps "gnad" and "lieb" in that order. An empty or all-single-letter set yields "", which
     * ftsSearch answers without a query.
     */
    public static String orQuery(Set terms) {
        Iterable sortedTerms = CollectionsKt.sorted(terms);
        List longTerms = new ArrayList();
        for (Object term : sortedTerms) {
            if (((String) term).length() > 1) {
                longTerms.add(term);
            }
        }
        return CollectionsKt.joinToString(longTerms, " OR ", "", "", -1, "...", new TransformLambda(5));
    }

    /**
     * Maps a range key to passage ids: "all" uses the cached set, "ot" selects books 1 to 39 and
     * "nt" books 40 to 66. Any other key throws IllegalStateException.
     */
    public final Set rangePassages(String range) throws IOException {
        EmptyList emptyList = EmptyList.INSTANCE;
        switch (range) {
            case "all":
                return (Set) this.allPassages.getValue();
            case "ot":
                return queryIds("SELECT id FROM canonical_passages WHERE book_id BETWEEN 1 AND 39", emptyList);
            case "nt":
                return queryIds("SELECT id FROM canonical_passages WHERE book_id BETWEEN 40 AND 66", emptyList);
            default:
                throw new IllegalStateException("Ung\u00fcltiger Bibelbereich.");
        }
    }

    /**
     * Runs an FTS MATCH and collects two insertion-ordered sets per matching verse row, the
     * canonical passage ids and the verse ids, returned together as Matches.
     */
    public final Matches ftsSearch(String match) throws IOException {
        // An empty expression returns two empty sets without opening the database.
        if (match.length() == 0) {
            EmptySet emptySet = EmptySet.INSTANCE;
            return new Matches(emptySet, emptySet);
        }
        LinkedHashSet canonicalIds = new LinkedHashSet();
        LinkedHashSet verseIds = new LinkedHashSet();
        query("SELECT vc.canonical_id,v.id FROM verses_fts JOIN verses v ON v.id=verses_fts.docid JOIN verse_canonical vc ON vc.verse_id=v.id WHERE verses_fts MATCH ?",
                CollectionsKt.listOf(match), new ActionLambda(2, canonicalIds, verseIds));
        return new Matches(canonicalIds, verseIds);
    }

    /**
     * Checking isInitialized() avoids getValue(), which would open the database only to close it.
     */
    @Override
    public final void close() {
        // Only close the database if it was ever opened
        if (this.database.isInitialized()) {
            ((SQLiteDatabase) this.database.getValue()).close();
        }
    }

    /**
     * Converts the JSON array at key into a list of string lists, keeping the order of groups and
     * of the words within them. A missing key, or an element that is not an array or string,
     * throws JSONException.
     */
    public final ArrayList loadWordGroups(String key) throws JSONException {
        JSONArray groups = ((JSONObject) this.json.getValue()).getJSONArray(key);
        IntRange range = RangesKt.until(0, groups.length());
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (it.hasNext()) {
            JSONArray group = groups.getJSONArray(((IntIterator) it).nextInt());
            IntRange groupRange = RangesKt.until(0, group.length());
            ArrayList words = new ArrayList(CollectionsKt.collectionSizeOrDefault(groupRange, 10));
            Iterator groupIterator = groupRange.iterator();
            while (groupIterator.hasNext()) {
                words.add(group.getString(((IntIterator) groupIterator).nextInt()));
            }
            result.add(words);
        }
        return result;
    }

    /**
     * Runs sql and collects the callback's values into a LinkedHashSet, which keeps row order and
     * drops repeated ids.
     */
    public final LinkedHashSet queryIds(String sql, List args) throws IOException {
        LinkedHashSet ids = new LinkedHashSet();
        query(sql, args, new ResultCallback(2, ids));
        return ids;
    }

    /**
     * Returns a new list of the ids, ordered by the comparator built from this instance.
     */
    public final List sortPassages(Set ids) {
        return CollectionsKt.sortedWith(ids, new MappedComparator(2, this));
    }

    /**
     * Loads the verse texts for at most the first 25 passage ids and returns one map per passage
     * with its id and verse maps. Ids keep their input order, and a passage with no non-blank
     * verse is left out. Example: 30 ids give at most 25 maps.
     */
    public final List loadVerses(List ids, Set selection) throws IOException {
        List limited;
        EmptyList emptyList = EmptyList.INSTANCE;
        // With 25 ids or fewer the whole list is copied.
        if (25 >= ids.size()) {
            limited = CollectionsKt.toList(ids);
        } else {
            ArrayList firstIds = new ArrayList(25);
            int count = 0;
            for (Object id : ids) {
                firstIds.add(id);
                count++;
                if (count == 25) {
                    break;
                }
            }
            // Both branches hold the same elements as firstIds; the empty and single-element cases
            // just use other list types.
            int size = firstIds.size();
            if (size != 0) {
                if (size != 1) {
                    limited = firstIds;
                } else {
                    limited = CollectionsKt.listOf(firstIds.get(0));
                }
            } else {
                limited = emptyList;
            }
        }
        // Returning early avoids building an SQL "IN ()" clause with no parameters.
        if (limited.isEmpty()) {
            return emptyList;
        }
        LinkedHashMap versesById = new LinkedHashMap();
        String marks = placeholders(limited.size());
        // Blank verse texts are excluded in SQL. Rows arrive ordered by translation sort order,
        // chapter and verse, and the callback groups them into versesById using selection.
        query("SELECT vc.canonical_id,v.id,v.chapter,v.verse,v.text,b.name,t.name,t.abbreviation,t.key FROM verse_canonical vc JOIN verses v ON v.id=vc.verse_id JOIN books b ON b.id=v.book_id JOIN translations t ON t.id=v.translation_id WHERE vc.canonical_id IN (" + marks + ") AND trim(v.text)<>'' ORDER BY t.sort_order,v.chapter,v.verse,v.id", limited, new ActionLambda(1, selection, versesById));
        ArrayList passages = new ArrayList();
        for (Object id : limited) {
            int canonicalId = ((Number) id).intValue();
            // A canonical id with no grouped rows yields no passage map.
            List verses = (List) versesById.get(canonicalId);
            Map passage = null;
            if (verses != null) {
                Pair[] pairs = new Pair[2];
                pairs[0] = new Pair("id", Integer.valueOf(canonicalId));
                // Each grouped entry is a Pair whose second part is the verse map. The pairs are
                // reordered by ScoreComparator(0), and only the maps are kept.
                Iterable sortedVerses = CollectionsKt.sortedWith(verses, new ScoreComparator(0));
                ArrayList verseMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedVerses, 10));
                Iterator it = sortedVerses.iterator();
                while (it.hasNext()) verseMaps.add((Map) ((Pair) it.next()).getSecond());
                pairs[1] = new Pair("verses", verseMaps);
                passage = MapsKt.mapOf(pairs);
            }
            if (passage != null) {
                passages.add(passage);
            }
        }
        return passages;
    }

    public final List parallelsOf(String range, int id) throws IOException {
        // Looks up links from this one passage, restricted to passages that are both available and
        // inside the range. An invalid range throws before any link query.
        Set linked = parallelLinks(SetsKt.setOf(id), CollectionsKt.intersect((Set) this.availablePassages.getValue(), rangePassages(range)));
        Integer source = id;
        LinkedHashSet others = new LinkedHashSet(MapsKt.mapCapacity(linked.size()));
        boolean removed = false;
        for (Object item : linked) {
            boolean keep = true;
            // Drop only the first occurrence of the source passage
            if (!removed && Intrinsics.areEqual(item, source)) {
                removed = true;
                keep = false;
            }
            if (keep) {
                others.add(item);
            }
        }
        return sortPassages(others);
    }

    /**
     * Converts every argument to a string with toString, so Integer ids bind as their decimal
     * text. It then runs the query and calls callback once per row, in cursor order.
     */
    public final void query(String sql, List args, Function1 callback) throws IOException {
        SQLiteDatabase db = (SQLiteDatabase) this.database.getValue();
        ArrayList stringArgs = new ArrayList(CollectionsKt.collectionSizeOrDefault(args, 10));
        Iterator it = args.iterator();
        while (it.hasNext()) {
            stringArgs.add(it.next().toString());
        }
        // The number of arguments must equal the number of "?" marks in sql.
        Cursor cursor = db.rawQuery(sql, (String[]) stringArgs.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) callback.invoke(cursor);
        } catch (Throwable th) {
            try {
                // Rethrowing inside try/finally closes the cursor on failure while the original
                // exception still propagates, with any close failure attached to it.
                throw th;
            } finally {
                kotlin.io.CloseableKt.closeFinally(cursor, th);
            }
        }
        // Closes the cursor on the normal path, after every row has been passed to the callback.
        cursor.close();
    }

    /**
     * Returns a map with the keys words, related, parallels, preferred, themes and semantic. The
     * cached Catalog is reused when the trimmed input repeats, and range filtering always runs
     * again.
     */
    public final Map search(String input, String range) throws IOException {
        String trimmed = StringsKt.trim(input).toString();
        String normalized = TextNormalizer.normalize(trimmed);
        Catalog result;
        if (Intrinsics.areEqual(this.lastQuery, trimmed)) {
            result = this.lastResult;
            Intrinsics.checkNotNull(result);
        } else {
            // Splitting on single spaces leaves empty parts for repeated spaces, so they are
            // dropped before counting words.
            Iterable parts = StringsKt.split(normalized, new String[]{" "}, false, 0);
            ArrayList words = new ArrayList();
            for (Object part : parts) {
                if (((String) part).length() > 0) words.add(part);
            }
            EmptySet emptySet = EmptySet.INSTANCE;
            Object expanded = emptySet;
            // Exactly one word takes the expansion path. Zero or several words go to reference
            // parsing and then text search.
            if (words.size() == 1) {
                String word = (String) CollectionsKt.first(words);
                // The word alone is searched first, and its passages become the direct hits.
                Matches direct = ftsSearch(CollectionsKt.joinToString(CollectionsKt.sorted(SetsKt.setOf(word)), " OR ", "", "", -1, "...", new TransformLambda(4)));
                Object directIds = direct.passages;
                Pair[] variantPairs = new Pair[3];
                // For these three words only the listed inflected forms are searched as expansion,
                // with no stemming and no synonyms. Example: "gott" searches "gotte" OR "gottes".
                variantPairs[0] = new Pair("jesus", SetsKt.setOf("jesu"));
                variantPairs[1] = new Pair("gott", SetsKt.setOf(new String[]{"gottes", "gotte"}));
                variantPairs[2] = new Pair("herr", SetsKt.setOf(new String[]{"herrn", "herren"}));
                Map variants = MapsKt.mapOf(variantPairs);
                if (variants.containsKey(word)) {
                    expanded = ftsSearch(CollectionsKt.joinToString(CollectionsKt.sorted((Set) MapsKt.getValue(variants, word)), " OR ", "", "", -1, "...", new TransformLambda(4))).passages;
                } else if (!((Set) this.stopwords.getValue()).contains(word)) {
                    String stemmed = stem(word);
                    Set stemSet = SetsKt.setOf(stemmed);
                    // Synonyms are found for the stem, with prefix matching, and each one is
                    // stemmed in turn.
                    Iterable wordSynonyms = synonymsFor(stemmed, (List) this.synonyms.getValue(), true);
                    ArrayList stemmedSynonyms = new ArrayList(CollectionsKt.collectionSizeOrDefault(wordSynonyms, 10));
                    for (String synonym : (Iterable<String>) wordSynonyms) {
                        stemmedSynonyms.add(stem(synonym));
                    }
                    Iterable terms = SetsKt.plus(stemSet, stemmedSynonyms);
                    ArrayList forms = new ArrayList();
                    for (String term : (Iterable<String>) terms) {
                        Set termForms;
                        // Irregular verb forms
                        switch (term) {
                            case "geb":
                                termForms = SetsKt.setOf(new String[]{"geb", "gegeb", "gab", "gibt"});
                                break;
                            case "seh":
                                termForms = SetsKt.setOf(new String[]{"seh", "sieht", "sah", "geseh"});
                                break;
                            case "lieb":
                                termForms = SetsKt.setOf(new String[]{"lieb", "geliebt"});
                                break;
                            case "verborg":
                                termForms = SetsKt.setOf(new String[]{"verborg", "verberg", "versteck"});
                                break;
                            default:
                                termForms = SetsKt.setOf(term);
                                break;
                        }
                        forms.addAll(termForms);
                    }
                    // The set is made mutable so the fixed extra stems below can be added.
                    Set searchTerms = CollectionsKt.toMutableSet(forms);
                    // These checks test the normalized word as typed, not its stem.
                    if (SetsKt.setOf(new String[]{"vergebung", "vergeben", "verzeihung"}).contains(word)) {
                        searchTerms.addAll(SetsKt.setOf(new String[]{"vergeb", "verzeih", "vergib", "verzieh", "vergab"}));
                    }
                    if (SetsKt.setOf(new String[]{"gnade", "gnadig"}).contains(word)) {
                        searchTerms.addAll(SetsKt.setOf(new String[]{"gnad", "barmherzig", "erbarm", "gunst"}));
                    }
                    if (SetsKt.setOf(new String[]{"freiheit", "frei", "befreiung"}).contains(word)) {
                        searchTerms.addAll(SetsKt.setOf(new String[]{"freiheit", "frei", "befrei", "freimach", "freigesetzt",
                                "knechtschaft", "erlos"}));
                    }
                    expanded = ftsSearch(orQuery(searchTerms)).passages;
                }
                // Stores the direct passages, the passages found only through expansion, the union
                // of both, and the verse ids of the direct hits. The first two lists are sorted
                // with sortPassages.
                result = new Catalog(sortPassages((Set) directIds), sortPassages(SetsKt.minus((Set) expanded, (Set) directIds)), SetsKt.plus((Set) directIds, (Collection) expanded), (Set) direct.verses);
            } else {
                // Book name, chapter and optional verse or verse range
                Pattern pattern = Pattern.compile("^\\s*(.+?)\\s+(\\d{1,3})(?:\\s*[,.:]\\s*(\\d{1,3})(?:\\s*[-\u2013]\\s*(\\d{1,3}))?)?\\s*$");
                Matcher matcher = pattern.matcher(trimmed);
                List match;
                if (!matcher.matches()) {
                    match = null;
                } else {
                    match = new Regex(pattern).matchEntire(trimmed).getGroupValues();
                }
                EmptyList emptyList = EmptyList.INSTANCE;
                if (match != null) {
                    // An unknown book name leaves result null, so the input falls through to text
                    // search.
                    Integer bookId = (Integer) ((Map) this.bookIds.getValue())
                            .get(TextNormalizer.normalize((String) match.get(1)).replace(" ", ""));
                    if (bookId != null) {
                        int chapter = Integer.parseInt((String) match.get(2));
                        Integer startVerse = StringsKt.toIntOrNull((String) match.get(3));
                        int start;
                        if (startVerse != null) {
                            start = startVerse;
                        } else {
                            start = 1;
                        }
                        // The end verse is chosen as follows. An explicit end is used as written.
                        // A missing verse means the whole chapter, taken as 1 to 200. A single
                        // verse gives start equal to end. Example: "Johannes 3,16" queries verses
                        // 16 to 16.
                        Integer endVerse = StringsKt.toIntOrNull((String) match.get(4));
                        int end;
                        if (endVerse != null) {
                            end = endVerse;
                        } else if (((CharSequence) match.get(3)).length() == 0) {
                            end = 200;
                        } else {
                            end = start;
                        }
                        // Chapter 0, verse 0 or a reversed range such as "3,18-16" gives null, so
                        // the input is treated as text.
                        if (chapter >= 1 && start >= 1 && end >= start) {
                            // The upper bound is capped at start+200, so at most 201 verses are
                            // requested.
                            LinkedHashSet ids = queryIds("SELECT id FROM canonical_passages WHERE book_id=? AND chapter=? AND verse BETWEEN ? AND ?",
                                    java.util.Arrays.asList(new Integer[]{bookId, chapter, start,
                                    Math.min(end, start + 200)}));
                            // A reference result has no related passages and no preferred verses.
                            result = new Catalog(sortPassages(ids), emptyList, ids, emptySet);
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
                // The labeled block lets the early empty result skip the rest of text search.
                textSearch: {
                    if (result == null) {
                        String text = TextNormalizer.normalize(trimmed);
                        // Keywords come from the trimmed input and are normalized,
                        // stopword-filtered, stemmed and deduplicated inside keywords.
                        List keywords = keywords(trimmed);
                        LinkedHashMap corrections = new LinkedHashMap();
                        Object verseIds;
                        if (keywords.isEmpty()) {
                            // Without keywords, input of fewer than three space-separated parts
                            // gives an empty result. Example: empty input splits into one part.
                            // Longer input becomes an exact phrase search of the whole normalized
                            // text.
                            if (StringsKt.split(text, new String[]{" "}, false, 0).size() < 3) {
                                result = new Catalog(emptyList, emptyList, emptySet, emptySet);
                                break textSearch;
                            }
                            verseIds = ftsSearch("\"" + text + "\"").verses;
                        } else {
                            // Each keyword is searched as itself OR its stemmed related words,
                            // with prefix matching off. This yields one set of verse ids per
                            // keyword.
                            ArrayList keywordMatches = new ArrayList(CollectionsKt.collectionSizeOrDefault(keywords, 10));
                            for (String keyword : (List<String>) keywords) {
                                Set keywordSet = SetsKt.setOf(keyword);
                                Iterable related = synonymsFor(keyword, (List) this.relatedWords.getValue(), false);
                                ArrayList stemmedRelated = new ArrayList(CollectionsKt.collectionSizeOrDefault(related, 10));
                                for (String relatedWord : (Iterable<String>) related) {
                                    stemmedRelated.add(stem(relatedWord));
                                }
                                keywordMatches.add(ftsSearch(orQuery(SetsKt.plus(keywordSet, stemmedRelated))).verses);
                            }
                            // The per-keyword sets are ordered by ScoreComparator(1) and then
                            // reduced by intersection, leaving verses that match every keyword.
                            // keywords is non-empty here, so the reduction always has at least one
                            // set.
                            Iterator iterator = CollectionsKt.sortedWith(keywordMatches, new ScoreComparator(1)).iterator();
                            if (!iterator.hasNext()) {
                                throw new UnsupportedOperationException("Empty collection can't be reduced.");
                            }
                            Object common = iterator.next();
                            while (iterator.hasNext()) {
                                Set next = (Set) iterator.next();
                                common = CollectionsKt.intersect((Set) common, next);
                            }
                            Set combined = (Set) common;
                            verseIds = combined;
                            // No verse has all keywords: retry with one keyword corrected by spelling
                            if (combined.isEmpty() && keywords.size() >= 3) {
                                combined = new LinkedHashSet();
                                verseIds = combined;
                                int keywordCount = keywords.size();
                                int skipped = 0;
                                // Each pass skips one keyword and intersects the sets of all the
                                // others.
                                while (skipped < keywordCount) {
                                    ArrayList others = new ArrayList();
                                    int matchCount = keywordMatches.size();
                                    int index = 0;
                                    int position = 0;
                                    while (position < matchCount) {
                                        Object matchSet = keywordMatches.get(position);
                                        position++;
                                        int nextIndex = index + 1;
                                        if (index < 0) {
                                            throw new ArithmeticException("Index overflow has happened.");
                                        }
                                        if (index != skipped) {
                                            others.add(matchSet);
                                        }
                                        index = nextIndex;
                                    }
                                    Iterator othersIterator = CollectionsKt.sortedWith(others, new ScoreComparator(2)).iterator();
                                    if (!othersIterator.hasNext()) {
                                        throw new UnsupportedOperationException("Empty collection can't be reduced.");
                                    }
                                    Object othersCommon = othersIterator.next();
                                    while (othersIterator.hasNext()) {
                                        Set next = (Set) othersIterator.next();
                                        othersCommon = CollectionsKt.intersect((Set) othersCommon, next);
                                    }
                                    Set othersVerses = (Set) othersCommon;
                                    // A correction is only tried when the remaining keywords still
                                    // share some verse.
                                    if (!othersVerses.isEmpty()) {
                                        String keyword = (String) keywords.get(skipped);
                                        // Candidates are the input's own spellings of the skipped
                                        // keyword: tokens of at least 5 characters, not stopwords,
                                        // whose stem equals that keyword.
                                        Iterable tokens = StringsKt.split(TextNormalizer.normalize(text), new String[]{" "}, false, 0);
                                        ArrayList candidates = new ArrayList();
                                        for (Object token : tokens) {
                                            String tokenWord = (String) token;
                                            if (tokenWord.length() >= 5 && !((Set) this.stopwords.getValue()).contains(tokenWord) && stem(tokenWord).equals(keyword)) {
                                                candidates.add(token);
                                            }
                                        }
                                        Iterable vocabularyWords = (List) this.vocabulary.getValue();
                                        ArrayList similar = new ArrayList();
                                        // A vocabulary word qualifies if, for some candidate, it
                                        // shares the first two characters, differs in length by at
                                        // most one, is not identical, and passes the one-edit
                                        // check.
                                        for (Object entry : vocabularyWords) {
                                            String known = (String) entry;
                                            if (!candidates.isEmpty()) {
                                                int candidateCount = candidates.size();
                                                int candidatePosition = 0;
                                                candidateLoop: while (candidatePosition < candidateCount) {
                                                    Object candidateEntry = candidates.get(candidatePosition);
                                                    candidatePosition++;
                                                    String candidate = (String) candidateEntry;
                                                    Intrinsics.checkNotNull(known);
                                                    if (StringsKt.take(known, 2).equals(StringsKt.take(candidate, 2))
                                                            && Math.abs(candidate.length() - known.length()) <= 1
                                                            && !candidate.equals(known)) {
                                                        // Accept words at most one edit away from the query word
                                                        int candidateIndex = 0;
                                                        // The two indices walk the candidate and the known
                                                        // word in step, and edits counts the mismatches
                                                        // allowed so far.
                                                        int knownIndex = 0;
                                                        int edits = 0;
                                                        while (true) {
                                                            if (candidateIndex >= candidate.length() || knownIndex >= known.length()) {
                                                                // Leftover candidate characters plus edits, plus
                                                                // leftover known characters, must total at most 1.
                                                                // Example: candidate "glaube" against known
                                                                // "glauben" ends with 0 plus 0 plus 1, so it is
                                                                // accepted. For "gnade" against "gnate", one
                                                                // substitution gives 0 plus 1 plus 0.
                                                                int remaining = candidate.length() - candidateIndex + edits;
                                                                if (known.length() - knownIndex + remaining <= 1) {
                                                                    similar.add(entry);
                                                                    // One matching candidate is enough, so the
                                                                    // vocabulary word is added once.
                                                                    break candidateLoop;
                                                                }
                                                                break;
                                                            }
                                                            if (candidate.charAt(candidateIndex) == known.charAt(knownIndex)) {
                                                                candidateIndex++;
                                                                knownIndex++;
                                                                continue;
                                                            }
                                                            edits++;
                                                            // A second mismatch rejects this candidate and moves
                                                            // on to the next.
                                                            if (edits > 1) {
                                                                break;
                                                            }
                                                            // On a mismatch the index of the longer word
                                                            // advances, or both indices when the lengths are
                                                            // equal. This handles a deletion, an insertion or a
                                                            // substitution.
                                                            candidateIndex = candidate.length() >= known.length() ? candidateIndex + 1 : candidateIndex;
                                                            if (known.length() >= candidate.length()) {
                                                                knownIndex++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        ArrayList stemmedSimilar = new ArrayList(CollectionsKt.collectionSizeOrDefault(similar, 10));
                                        int similarCount = similar.size();
                                        int similarIndex = 0;
                                        while (similarIndex < similarCount) {
                                            Object similarWord = similar.get(similarIndex);
                                            similarIndex++;
                                            stemmedSimilar.add(stem((String) similarWord));
                                        }
                                        // Stems equal to the keyword itself are dropped, since
                                        // they would add no new verses.
                                        ArrayList newStems = new ArrayList();
                                        int stemCount = stemmedSimilar.size();
                                        int stemIndex = 0;
                                        while (stemIndex < stemCount) {
                                            Object stemWord = stemmedSimilar.get(stemIndex);
                                            stemIndex++;
                                            if (!Intrinsics.areEqual((String) stemWord, keyword)) {
                                                newStems.add(stemWord);
                                            }
                                        }
                                        Set corrected = CollectionsKt.toSet(newStems);
                                        // The correction is recorded for scoring. Only verses that
                                        // match the corrected stems and also every other keyword
                                        // are added.
                                        if (!corrected.isEmpty()) {
                                            corrections.put(keywords.get(skipped), corrected);
                                            combined.addAll(CollectionsKt.intersect((Set) ftsSearch(orQuery(corrected)).verses, othersVerses));
                                        }
                                    }
                                    skipped++;
                                }
                            }
                        }
                        // When no verse matched, the empty result skips the scoring queries
                        // entirely.
                        if (((Set) verseIds).isEmpty()) {
                            result = new Catalog(emptyList, emptyList, emptySet, emptySet);
                        } else {
                            LinkedHashMap scores = new LinkedHashMap();
                            LinkedHashSet preferred = new LinkedHashSet();
                            // Verse ids go in batches of at most 500 parameters. The last batch
                            // may be shorter: 1203 ids give 500, 500 and 203. RowScorer fills
                            // scores and preferred from each row, using the keywords and
                            // corrections.
                            List batches = CollectionsKt.windowed(CollectionsKt.toList((Iterable) verseIds), 500, 500, true);
                            int batchCount = batches.size();
                            for (int i = 0; i < batchCount; i++) {
                                List batch = (List) batches.get(i);
                                query("SELECT vc.canonical_id,v.id,v.text FROM verses v JOIN verse_canonical vc ON vc.verse_id=v.id WHERE v.id IN ("
                                        + placeholders(batch.size()) + ")", batch, new RowScorer(this, keywords, corrections, text, scores, preferred));
                            }
                            Iterator scoreIterator = scores.values().iterator();
                            Double best;
                            if (!scoreIterator.hasNext()) {
                                best = null;
                            } else {
                                double bestValue = ((Number) scoreIterator.next()).doubleValue();
                                while (scoreIterator.hasNext()) {
                                    bestValue = Math.max(bestValue, ((Number) scoreIterator.next()).doubleValue());
                                }
                                best = bestValue;
                            }
                            // Keep passages scoring at least 52% of the best score
                            double threshold = Math.max(0.2, (best != null ? best.doubleValue() : 0.0) * 0.52);
                            ArrayList kept = new ArrayList();
                            for (Object id : scores.keySet()) {
                                if (((Number) MapsKt.getValue(scores, ((Number) id).intValue())).doubleValue() >= threshold) {
                                    kept.add(id);
                                }
                            }
                            // Kept ids are ordered by their score through MappedComparator, and
                            // TieBreakComparator with this instance settles equal scores.
                            MappedComparator byScore = new MappedComparator(0, scores);
                            List sorted = CollectionsKt.sortedWith(kept, new TieBreakComparator(byScore, this, 0));
                            // A text result has no related list, and its source set equals the
                            // kept ids.
                            result = new Catalog(sorted, emptyList, CollectionsKt.toSet(sorted), preferred);
                        }
                    }
                }
            }
            // The Catalog is cached before range filtering, so later calls with another range can
            // reuse it.
            this.lastQuery = trimmed;
            this.lastResult = result;
        }
        // The allowed set is recomputed on every call, including cached ones. An invalid range
        // throws here.
        Set allowed = CollectionsKt.intersect(rangePassages(range), (Set) this.availablePassages.getValue());
        // words and related are filtered while keeping their existing order.
        ArrayList wordList = new ArrayList();
        for (Object id : result.words) {
            if (allowed.contains(((Number) id).intValue())) {
                wordList.add(id);
            }
        }
        ArrayList relatedList = new ArrayList();
        for (Object id : result.related) {
            if (allowed.contains(((Number) id).intValue())) {
                relatedList.add(id);
            }
        }
        // Only matched sources inside the allowed set feed the parallels and the theme counts.
        Set matched = CollectionsKt.intersect(result.sources, allowed);
        Pair wordsPair = new Pair("words", wordList);
        Pair relatedPair = new Pair("related", relatedList);
        // Parallels are linked passages inside the allowed set that are not already listed in
        // words or related.
        List parallels = sortPassages(SetsKt.minus(parallelLinks(matched, allowed), CollectionsKt.toSet(CollectionsKt.plus(wordList, relatedList))));
        Pair parallelsPair = new Pair("parallels", parallels);
        // Preferred verse ids are passed through without any range filtering.
        List preferred = CollectionsKt.toList((Iterable) result.preferred);
        Pair preferredPair = new Pair("preferred", preferred);
        LinkedHashMap themeNames = new LinkedHashMap();
        LinkedHashMap themeCounts = new LinkedHashMap();
        // Themes are counted in batches of 500 passage ids, and each batch's rows go to the
        // callback with both maps.
        List batches = CollectionsKt.windowed(CollectionsKt.toList(matched), 500, 500, true);
        int batchCount = batches.size();
        int i = 0;
        while (i < batchCount) {
            List batch = (List) batches.get(i);
            i++;
            query("SELECT t.id,t.name,count(*) FROM voice_theme_matches m JOIN voice_themes t ON t.id=m.theme_id WHERE m.canonical_id IN ("
                    + placeholders(batch.size()) + ") GROUP BY t.id,t.name", batch, new ActionLambda(3, themeNames, themeCounts));
        }
        Set themeIds = themeCounts.keySet();
        MappedComparator byCount = new MappedComparator(1, themeCounts);
        // Theme ids are ordered by their count through MappedComparator, and theme names settle
        // ties.
        Iterable sortedThemes = CollectionsKt.sortedWith(themeIds, new TieBreakComparator(byCount, themeNames, 1));
        ArrayList themes = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedThemes, 10));
        Iterator themeIterator = sortedThemes.iterator();
        while (themeIterator.hasNext()) {
            Pair[] themePairs = new Pair[3];
            // Theme ids are read back as Strings, and each one must have an entry in both maps.
            String themeId = (String) themeIterator.next();
            themePairs[0] = new Pair("id", themeId);
            themePairs[1] = new Pair("name", MapsKt.getValue(themeNames, themeId));
            themePairs[2] = new Pair("count", MapsKt.getValue(themeCounts, themeId));
            themes.add(MapsKt.mapOf(themePairs));
        }
        Pair[] pairs = new Pair[6];
        pairs[0] = wordsPair;
        pairs[1] = relatedPair;
        pairs[2] = parallelsPair;
        pairs[3] = preferredPair;
        pairs[4] = new Pair("themes", themes);
        // This method always reports semantic as false.
        pairs[5] = new Pair("semantic", Boolean.FALSE);
        return MapsKt.mapOf(pairs);
    }

    /**
     * Returns the stem from the stems map when the word has an entry. Otherwise a word longer than
     * 4 characters loses the first suffix, in list order, that leaves at least 4 characters.
     * Example: "kindern" loses "ern" to give "kind", "gnaden" loses "en" to give "gnad", and
     * "liebe" loses "e" to give "lieb". Words of 4 characters or fewer are returned unchanged.
     */
    public final String stem(String word) {
        String known = (String) ((Map) this.stems.getValue()).get(word);
        if (known != null) {
            return known;
        }
        if (word.length() > 4) {
            for (String suffix : (List<String>) CollectionsKt.listOf(new String[]{"ern", "em", "er", "en", "es", "e", "n"})) {
                if (word.endsWith(suffix) && word.length() - suffix.length() >= 4) {
                    int length = suffix.length();
                    if (length < 0) {
                        throw new IllegalArgumentException("Requested character count " + length + " is less than zero.");
                    }
                    int keep = word.length() - length;
                    return StringsKt.take(word, keep < 0 ? 0 : keep);
                }
            }
        }
        return word;
    }

    /**
     * Collects the target ids of every link whose source is in ids, in batches of 500, then keeps
     * only those in the allowed set. An empty ids set produces no batches and no query.
     */
    public final Set parallelLinks(Set ids, Set allowed) throws IOException {
        Set linked = new LinkedHashSet();
        List batches = CollectionsKt.windowed(CollectionsKt.toList(ids), 500, 500, true);
        int size = batches.size();
        for (int i = 0; i < size; i++) {
            List batch = (List) batches.get(i);
            // Ids repeated across batches collapse in the LinkedHashSet.
            linked.addAll(queryIds("SELECT DISTINCT target_id FROM parallel_links WHERE source_id IN (" + placeholders(batch.size()) + ")", batch));
        }
        return CollectionsKt.intersect(linked, allowed);
    }

    /**
     * Normalizes and splits the text on spaces, drops single characters and stopwords, stems each
     * word, and removes duplicates while keeping first-occurrence order. Example: tokens "liebe"
     * and "lieben" both stem to "lieb" and give one keyword.
     */
    public final List keywords(String text) {
        Iterable tokens = StringsKt.split(TextNormalizer.normalize(text), new String[]{" "}, false, 0);
        ArrayList words = new ArrayList();
        for (Object token : tokens) {
            String word = (String) token;
            // Stopwords are checked on the normalized token before stemming, not on its stem.
            if (word.length() > 1 && !((Set) this.stopwords.getValue()).contains(word)) {
                words.add(token);
            }
        }
        ArrayList stemmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(words, 10));
        int size = words.size();
        int i = 0;
        while (i < size) {
            Object word = words.get(i);
            i++;
            stemmed.add(stem((String) word));
        }
        return CollectionsKt.toList(CollectionsKt.toMutableSet(stemmed));
    }
}
