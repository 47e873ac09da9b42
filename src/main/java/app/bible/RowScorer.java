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

/**
 * Scores one verse row against the search words and records the best score per row id; rows that
 * match neither the words nor the whole query are skipped without touching either collection.
 */
public final class RowScorer implements Function1 {
    public final List words;
    public final LinkedHashMap wordIndex;
    public final String query;
    public final BibleSearch bibleSearch;
    public final LinkedHashMap scores;
    public final LinkedHashSet seenIds;

    public RowScorer(BibleSearch bibleSearch, List list, LinkedHashMap linkedHashMap, String string, LinkedHashMap linkedHashMap2, LinkedHashSet linkedHashSet) {
        this.bibleSearch = bibleSearch;
        this.words = list;
        this.wordIndex = linkedHashMap;
        this.query = string;
        this.scores = linkedHashMap2;
        this.seenIds = linkedHashSet;
    }

    @Override
    public final Object invoke(Object p0) {
        String str;
        int matchedWords;
        Cursor cursor = (Cursor) p0;
        // Column 2 holds the text that is matched; column 0 is the score key and column 1 the id
        // added to seenIds.
        String string = cursor.getString(2);
        String lower = util.TextNormalizer.normalize(string);
        BibleSearch bibleSearch = this.bibleSearch;
        List stemList = bibleSearch.keywords(lower);
        List words = this.words;
        if (words.isEmpty()) {
            matchedWords = 0;
        } else {
            Iterator iterator = words.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                Object listItem = iterator.next();
                String word = (String) listItem;
                if (!BibleSearch.matchesAny(word, stemList)) {
                } else {
                    int count = counter + 1;
                    // The count can only go negative by wrapping past Integer.MAX_VALUE, which is
                    // reported as an ArithmeticException.
                    if (count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                    counter = count;
                }
            }
            matchedWords = counter;
        }
        // A word is missing only if neither it nor any stemmed variant from the shared word list
        // matches a stem of the row text.
        List missingWords = new ArrayList();
        Iterator iterator2 = words.iterator();
        nextWord:
        while (iterator2.hasNext()) {
            Object element = iterator2.next();
            str = (String) element;
            if (BibleSearch.matchesAny(str, stemList)) {
            } else {
                List wordList = (List) bibleSearch.relatedWords.getValue();
                Set foldedVariants = BibleSearch.synonymsFor(str, wordList, false);
                if (!foldedVariants.isEmpty()) {
                    Iterator iterator3 = foldedVariants.iterator();
                    while (iterator3.hasNext()) {
                        String folded = bibleSearch.stem((String) iterator3.next());
                        if (BibleSearch.matchesAny(folded, stemList)) {
                            // One matching variant is enough, so the word is not added to
                            // missingWords.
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
        if (!wordsCovered && words.size() >= 3 && missingWords.size() == 1) {
            Object wordVariant = kotlin.collections.CollectionsKt.first(missingWords);
            Set variantWordIndex = (Set) this.wordIndex.get(wordVariant);
            if (variantWordIndex != null && !variantWordIndex.isEmpty()) {
                Iterator iterator4 = variantWordIndex.iterator();
                while (iterator4.hasNext()) {
                    Object element3 = iterator4.next();
                    String element2 = (String) element3;
                    if (BibleSearch.matchesAny(element2, stemList)) {
                        wordsCovered = true;
                        break;
                    }
                }
            }
        }
        String query = this.query;
        // Without full coverage a row is kept only if the whole query passes the same test against
        // the lowered text; otherwise nothing is recorded for it.
        if (!wordsCovered) {
            boolean phraseMatches = lower.contains(query);
            if (phraseMatches) {
            } else {
                return Unit.INSTANCE;
            }
        }
        List queryPieces = kotlin.text.StringsKt.split(query, new String[]{" "}, false, 0);
        int windowSize = 3;
        int step = 1;
        boolean partialWindows = false;
        // The phrase windows come from the raw query split on single spaces, not from the stemmed
        // words.
        List phrases = kotlin.collections.CollectionsKt.windowed(queryPieces, windowSize, step, partialWindows);
        ArrayList phraseStrings = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(phrases, 10));
        int splitBegin = 0;
        int len = phrases.size();
        while (splitBegin < len) {
            Object slidingWindow = phrases.get(splitBegin);
            splitBegin++;
            phraseStrings.add(String.join(" ", (List) slidingWindow));
        }
        // Example: 3 words, 2 matched, 1 of 2 phrases found: 0.5 * 0.2 + (2 + 1 * 0.52) / 3 + 0.24
        // = 0.1 + 0.84 + 0.24 = 1.18 when the query test holds, 0.94 when it does not. With no
        // words the middle term is 1.0.
        double phraseScore;
        // When no phrase windows are produced, phraseScore is 0 and only the other two terms
        // count.
        if (phraseStrings.isEmpty()) {
            phraseScore = 0.0d;
        } else {
            int matchingPhraseCount;
            if (phraseStrings.isEmpty()) {
                matchingPhraseCount = 0;
            } else {
                Iterator iterator3 = phraseStrings.iterator();
                int counter3 = 0;
                while (iterator3.hasNext()) {
                    Object listItem2 = iterator3.next();
                    String phrase3 = (String) listItem2;
                    boolean phraseMatches2 = lower.contains(phrase3);
                    if (phraseMatches2) {
                        int count4 = counter3;
                        counter3 = count4 + 1;
                        if (counter3 >= 0) {
                        } else {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
                matchingPhraseCount = counter3;
            }
            // Share of phrase windows found, between 0 and 1; for example 2 of 4 gives 0.5.
            phraseScore = ((double)(matchingPhraseCount) / (double)(phraseStrings.size()));
        }
        // Gewichtung: Wortgruppen-Treffer, gefundene Suchwörter und die ganze Anfrage im Text
        double score = phraseScore * 0.2d
                + (words.isEmpty() ? 1.0d : (((double)(matchedWords) + ((double)(words.size() - matchedWords) * 0.52d)) / (double)(words.size()))) + (lower.contains(query) ? 0.24d : 0.0d);
        Integer valueOf3 = Integer.valueOf(cursor.getInt(0));
        Integer valueOf4 = Integer.valueOf(cursor.getInt(0));
        LinkedHashMap scores = this.scores;
        Double dOrNull = (Double) scores.get(valueOf4);
        // A row id seen several times keeps its highest score, never a lower later one.
        scores.put(valueOf3, Math.max((dOrNull != null ? dOrNull.doubleValue() : 0.0d), score));
        Integer valueOf = Integer.valueOf(cursor.getInt(1));
        this.seenIds.add(valueOf);
        return Unit.INSTANCE;
    }
}
