/*
 * Static, stateless helper that folds text into the single form described below.
 */
package util;

import java.util.Locale;

public final class TextNormalizer {
    /**
     * The one text normaliser for search words, verse text and book names: lower case, umlauts to
     * their base vowel and ß to ss, every other character that is no letter or digit a space,
     * spaces collapsed and trimmed. For example, "Römer 8,28" becomes "romer 8 28".
     */
    public static String normalize(String text) {
        // Locale.ROOT keeps lower-casing independent of the device locale, and folding after
        // lower-casing covers capital umlauts too.
        String lower = text.toLowerCase(Locale.ROOT).replace('ä', 'a').replace('ö', 'o').replace('ü', 'u').replace("ß", "ss");
        // Other accented letters such as é stay as they are, since they count as letters; empty
        // input gives "".
        return lower.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
