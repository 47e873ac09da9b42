/*
 * Tests the voice-search channel end to end. Each test starts MainActivity, sends method calls as
 * the Dart side would and compares the answers with ids from the sample database. A search returns
 * a map of ordered id lists (words, related, parallels, preferred) plus themes and a semantic
 * flag. page turns ids into passages that hold one verse per translation.
 */
package com.sylera.lupar12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bible search over "lupar12/voice_search", answered from the bundled sample database. */
@RunWith(RobolectricTestRunner.class)
public class BibleSearchTest {
    static final String VOICE = "lupar12/voice_search";
    DartSide dart;

    @Before
    public void startApp() {
        // A fresh activity per test, so no channel state carries over from one test to the next.
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private DartSide.Answer ask(String method, Object... pairs) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
        return dart.call(VOICE, method, args);
    }

    /**
     * Fails the test on any error answer and shows the channel's message.
     */
    private Object call(String method, Object... pairs) {
        DartSide.Answer answer = ask(method, pairs);
        assertNull(method + ": " + answer.errorMessage, answer.errorCode);
        return answer.value;
    }

    private Map<?, ?> search(String query, String testament) {
        return (Map<?, ?>) call("search", "query", query, "testament", testament);
    }

    /**
     * Arrays.asList compares element by element, so it equals whatever List type the channel
     * returns with the same ids in the same order.
     */
    private static List<Integer> ids(Integer... ids) {
        return Arrays.asList(ids);
    }

    /** Abbreviations of the translations of each passage of a page, in the order sent. */
    private static List<String> translations(Object page) {
        // Each passage becomes one line of its id followed by its abbreviations, for example "5
        // ELB LUT L45".
        List<String> out = new ArrayList<>();
        for (Object passage : (List<?>) page) {
            StringBuilder line = new StringBuilder().append(((Map<?, ?>) passage).get("id"));
            for (Object verse : (List<?>) ((Map<?, ?>) passage).get("verses")) line.append(' ').append(((Map<?, ?>) verse).get("abbreviation"));
            out.add(line.toString());
        }
        return out;
    }

    @Test
    public void theUiSearchesPagesFollowsParallelsThemesAndReferences() {
        Map<?, ?> gott = search("Gott", "all");
        // Order matters in every id list, since assertEquals compares lists element by element.
        assertEquals(ids(14, 8, 5), gott.get("words"));
        assertEquals(ids(15, 2), gott.get("related"));
        assertEquals(ids(13), gott.get("parallels"));
        assertEquals(ids(1, 12, 16, 101, 109, 202), gott.get("preferred"));
        assertEquals(Boolean.FALSE, gott.get("semantic"));
        Map<String, Object> liebe = new HashMap<>();
        liebe.put("id", "liebe");
        liebe.put("name", "Liebe");
        liebe.put("count", 2);
        // Only the first theme map is checked: its id, display name and verse count.
        assertEquals(liebe, ((List<?>) gott.get("themes")).get(0));
        Map<?, ?> jesus = search("Jesus", "all");
        assertEquals(ids(12, 1), jesus.get("words"));
        assertEquals(ids(9), jesus.get("related"));
        assertEquals(ids(3, 4, 18, 22, 20), jesus.get("parallels"));
        // stemmed, with its word group and the irregular form "geliebt"
        Map<?, ?> love = search("Liebe", "all");
        // "Liebe" finds verse 2 directly, while related collects 17, 5 and 13.
        assertEquals(ids(2), love.get("words"));
        assertEquals(ids(17, 5, 13), love.get("related"));
        Map<?, ?> und = search("und", "all");
        // "und" hits 15 verses but yields no related ids.
        assertEquals(15, ((List<?>) und.get("words")).size());
        assertEquals(ids(), und.get("related"));

        // A reference query resolves to its verse id rather than running a word search.
        Map<?, ?> reference = search("Joh 3,16", "all");
        assertEquals(ids(5), reference.get("words"));
        assertEquals(ids(2, 13), reference.get("parallels"));
        assertEquals(ids(5, 6, 7), search("Johannes 3,16-18", "all").get("words"));
        // A reversed range yields an empty list, not an error.
        assertEquals(ids(), search("Johannes 3,18-16", "all").get("words"));
        // "Friden" is one edit from "Frieden", so the misspelt keyword still finds verse 18.
        assertEquals(ids(18), search("Licht Weg Friden", "all").get("words"));
        assertEquals(ids(10), search("und es war", "all").get("words"));
        // "Licht" hits 14, 18, 22 and 1; testament "ot" keeps the first three and "nt" keeps only
        // 1.
        assertEquals(ids(14, 18, 22, 1), search("Licht", "all").get("words"));
        assertEquals(ids(14, 18, 22), search("Licht", "ot").get("words"));
        assertEquals(ids(1), search("Licht", "nt").get("words"));

        // Three ids come back as two passages, so id 21 yields no passage.
        Object page = call("page", "ids", ids(5, 2, 21), "preferred", ids(202));
        // Preferring 202 moves ELB to the front for passage 5, while passage 2 keeps the order LUT
        // ELB L45.
        assertEquals(Arrays.asList("5 ELB LUT L45", "2 LUT ELB L45"), translations(page));
        Map<?, ?> first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) page).get(0)).get("verses")).get(0);
        assertEquals("Johannes 3,16", first.get("reference"));
        assertEquals("Elberfelder 1905", first.get("translation"));
        assertTrue(((String) first.get("text")).startsWith("Gott hat die Menschen geliebt"));

        assertEquals(ids(3, 4), call("parallels", "id", 12));
        assertEquals(ids(17, 5, 2, 13), call("theme", "id", "liebe"));
        assertEquals(ids(14, 18, 22), call("theme", "id", "licht", "testament", "ot"));
        assertEquals(ids(20, 9, 11, 2), call("theme", "id", "vergebung"));
        // JHN 3:16 resolves to verse id 5, the same id the text query "Joh 3,16" gives.
        assertEquals(5, call("reference", "book", "JHN", "chapter", 3, "verse", 16));
        // Chapter 0 matches nothing, and the call is still answered with success and a null value.
        DartSide.Answer none = ask("reference", "book", "JHN", "chapter", 0, "verse", 16);
        assertTrue(none.answered);
        assertNull(none.errorCode);
        assertNull(none.value);
    }

    @Test
    public void lut1545ComesLastAndHitsAreOrderedByScoreThenCanon() {
        // a preferred lut1545 verse keeps its last place; nothing preferred follows the translation order
        assertEquals(Arrays.asList("5 LUT ELB L45"), translations(call("page", "ids", ids(5), "preferred", ids(109))));
        assertEquals(Arrays.asList("2 LUT ELB L45"), translations(call("page", "ids", ids(2), "preferred", ids())));
        // the verse holding the whole query scores highest; equal scores keep the canonical order
        assertEquals(ids(12, 18, 8), search("Und Frieden", "all").get("words"));
        assertEquals(ids(1, 18), search("Licht für seinen Weg", "all").get("words"));
    }

    @Test
    public void oneMisspeltKeywordIsCorrectedWhenOneEditAway() {
        // With the correct spelling the result is the same single hit as the "Friden" search.
        assertEquals(ids(18), search("Licht Weg Frieden", "all").get("words"));
        Map<?, ?> shepherd = search("Hirte Schafe Weida", "all");
        assertEquals(ids(3), shepherd.get("words"));
        // "Weida" is accepted as one edit away from a keyword, which gives verse 3 and its
        // preferred ids.
        assertEquals(ids(4, 102, 201), shepherd.get("preferred"));
        // "Frodan" is more than one edit from any keyword, so nothing matches.
        assertEquals(ids(), search("Licht Weg Frodan", "all").get("words"));
    }

    @Test
    public void badArgumentsAnswerTheChannelsError() {
        // An unknown testament value is rejected with the channel's "voice_search" code and a
        // German message.
        DartSide.Answer range = ask("search", "query", "Licht", "testament", "bible");
        assertEquals("voice_search", range.errorCode);
        assertEquals("Ungültiger Bibelbereich.", range.errorMessage);
        // A call without an id is an error too, and the next call on the same channel still
        // succeeds.
        assertEquals("voice_search", ask("parallels").errorCode);
        assertEquals(ids(2, 13), call("parallels", "id", 5));
    }
}
