/*
 * Scores one cursor row of verse text against a search query and records the best score per
 * passage. The text in column 2 is normalized and reduced to keywords, and each query word is
 * matched directly or through folded synonyms. A row is skipped unless every word is present, a
 * lone missing word among three or more is rescued by a correction, or the text contains the whole
 * query. For surviving rows, scores keeps the highest score per passage id from column 0, and
 * seenIds collects the column 1 id. Both collections come from the caller and accumulate across
 * rows.
 */
package app.bible;

import android.database.Cursor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RowScorer implements Function1 {
    public final List words;
    /**
     * Maps a query word to its correction candidates; consulted only when exactly one word is
     * missing.
     */
    public final LinkedHashMap corrections;
    public final String query;
    public final BibleSearch bibleSearch;
    /**
     * Passage id to the highest score seen for it so far across all rows.
     */
    public final LinkedHashMap scores;
    public final LinkedHashSet seenIds;

    public RowScorer(BibleSearch bibleSearch, List words, LinkedHashMap corrections, String query, LinkedHashMap scores, LinkedHashSet seenIds) {
        this.bibleSearch = bibleSearch;
        this.words = words;
        this.corrections = corrections;
        this.query = query;
        this.scores = scores;
        this.seenIds = seenIds;
    }

    @Override
    public final Object invoke(Object p0) {
        String word;
        int matchedWords;
        Cursor cursor = (Cursor) p0;
        String text = cursor.getString(2);
        // The normalized text serves both for keyword extraction and for the substring checks
        // against query and phrases, so query must be in the same normalized form to match.
        String lower = util.TextNormalizer.normalize(text);
        List stemList = bibleSearch.keywords(lower);
        // matchedWords counts direct matches only; words found through synonyms or corrections do
        // not raise it, which lowers their part of the score.
        if (words.isEmpty()) {
            matchedWords = 0;
        } else {
            Iterator iterator = words.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                Object listItem = iterator.next();
                word = (String) listItem;
                if (!BibleSearch.matchesAny(word, stemList)) {
                } else {
                    int count = counter + 1;
                    if (count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                    counter = count;
                }
            }
            matchedWords = counter;
        }
        List missingWords = new ArrayList();
        Iterator wordIterator = words.iterator();
        nextWord:
        while (wordIterator.hasNext()) {
            Object element = wordIterator.next();
            word = (String) element;
            if (BibleSearch.matchesAny(word, stemList)) {
            } else {
                // Synonyms are looked up only for words that miss directly, and each variant
                // passes through stem before it is matched.
                List wordList = (List) bibleSearch.relatedWords.getValue();
                Set foldedVariants = BibleSearch.synonymsFor(word, wordList, false);
                if (!foldedVariants.isEmpty()) {
                    Iterator variantIterator = foldedVariants.iterator();
                    while (variantIterator.hasNext()) {
                        String folded = bibleSearch.stem((String) variantIterator.next());
                        if (BibleSearch.matchesAny(folded, stemList)) {
                            // One matching variant is enough; the labelled continue keeps the word
                            // out of missingWords.
                            continue nextWord;
                        }
                    }
                }
                missingWords.add(element);
            }
        }
        // Ein einzelnes fehlendes Wort bei mindestens drei Suchwörtern gilt als abgedeckt,
        // wenn eine seiner Alternativen im Text vorkommt.
        boolean wordsCovered = missingWords.isEmpty();
        // Example: query words a, b, c with only c missing and corrections mapping c to {c2}; if
        // c2 matches, the row counts as covered. With two query words, or two missing, no rescue
        // is tried.
        if (!wordsCovered && words.size() >= 3 && missingWords.size() == 1) {
            Object missingWord = kotlin.collections.CollectionsKt.first(missingWords);
            Set corrected = (Set) this.corrections.get(missingWord);
            if (corrected != null && !corrected.isEmpty()) {
                Iterator correctedIterator = corrected.iterator();
                while (correctedIterator.hasNext()) {
                    Object correctedElement = correctedIterator.next();
                    String correctedWord = (String) correctedElement;
                    if (BibleSearch.matchesAny(correctedWord, stemList)) {
                        wordsCovered = true;
                        break;
                    }
                }
            }
        }
        if (!wordsCovered) {
            // Uncovered rows still pass when the whole query appears as a substring of the
            // normalized text.
            boolean phraseMatches = lower.contains(query);
            if (phraseMatches) {
            } else {
                return Unit.INSTANCE;
            }
        }
        // Example: query "a b c d" gives windows "a b c" and "b c d"; if only the first occurs,
        // phraseScore is 0.5. Queries of fewer than three pieces give no windows and a phraseScore
        // of 0.
        List queryPieces = kotlin.text.StringsKt.split(query, new String[]{" "}, false, 0);
        int windowSize = 3;
        int step = 1;
        boolean partialWindows = false;
        List phrases = kotlin.collections.CollectionsKt.windowed(queryPieces, windowSize, step, partialWindows);
        ArrayList phraseStrings = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(phrases, 10));
        int phraseIndex = 0;
        int phraseCount = phrases.size();
        while (phraseIndex < phraseCount) {
            Object window = phrases.get(phraseIndex);
            phraseIndex++;
            phraseStrings.add(String.join(" ", (List) window));
        }
        // Score example: 4 words, 3 matched directly, phraseScore 0.5 and the query not contained
        // give 0.5*0.2 + (3 + 1*0.52)/4 + 0 = 0.1 + 0.88 = 0.98.
        double phraseScore;
        if (phraseStrings.isEmpty()) {
            phraseScore = 0.0d;
        } else {
            int matchingPhraseCount;
            if (phraseStrings.isEmpty()) {
                matchingPhraseCount = 0;
            } else {
                Iterator phraseIterator = phraseStrings.iterator();
                int phraseCounter = 0;
                while (phraseIterator.hasNext()) {
                    Object phraseItem = phraseIterator.next();
                    String phrase = (String) phraseItem;
                    boolean phraseFound = lower.contains(phrase);
                    if (phraseFound) {
                        int count = phraseCounter;
                        phraseCounter = count + 1;
                        if (phraseCounter >= 0) {
                        } else {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
                matchingPhraseCount = phraseCounter;
            }
            phraseScore = (double) matchingPhraseCount / phraseStrings.size();
        }
        // Gewichtung: Wortgruppen-Treffer, gefundene Suchwörter und die ganze Anfrage im Text
        double score = phraseScore * 0.2d
                + (words.isEmpty() ? 1.0d : ((matchedWords + (words.size() - matchedWords) * 0.52d) / words.size())) + (lower.contains(query) ? 0.24d : 0.0d);
        Integer passageId = cursor.getInt(0);
        // Scores merge by maximum, so a passage hit by several rows keeps its best row's score; a
        // passage's first score is compared against 0.
        Double previous = (Double) scores.get(passageId);
        scores.put(passageId, Math.max((previous != null ? previous.doubleValue() : 0.0d), score));
        this.seenIds.add(cursor.getInt(1));
        return Unit.INSTANCE;
    }
}
