/*
 * Dispatches on kind to one of four callback bodies. Kind 0 settles a JavaScript prompt from a
 * Result. The other kinds each read the current row of a Cursor and change first and second in
 * place, so results build up across calls for the caller to read afterwards. Kind 1 groups ranked
 * verse maps under the id in column 0, kind 2 collects two id columns into sets, and any other
 * kind records theme names and sums theme counts.
 */
package app.webview;

import android.database.Cursor;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Callback whose behaviour depends on kind. The first and second fields are cast to the types that
 * kind expects, so a mismatched pair fails with ClassCastException when invoke runs.
 */
public final class ActionLambda implements Function1 {
    /**
     * Values 0, 1 and 2 pick their own case, and any other value runs the theme-count body in the
     * default branch.
     */
    public final int kind;
    /**
     * Supplied by the caller and, for the cursor kinds, filled in place by each call.
     */
    public final Object first;
    public final Object second;

    public ActionLambda(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // Each kind selects a different callback body.
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                PluginContext pluginContext = (PluginContext) this.first;
                JsPromptResult jsPromptResult = (JsPromptResult) this.second;
                Result result = (Result) obj;
                // A failed result is reported and cancels the prompt. A null string cancels the
                // prompt instead of confirming it with an empty answer.
                if (result.failed) {
                    ErrorReporter errorReporter = pluginContext.environment.errorReporter;
                    Throwable error = result.error;
                    Objects.requireNonNull(error);
                    // Throws NullPointerException if the environment has no reporter, before the
                    // static report call runs.
                    errorReporter.getClass();
                    ErrorReporter.report(error);
                    jsPromptResult.cancel();
                } else {
                    String answer = (String) result.value;
                    if (answer != null) {
                        jsPromptResult.confirm(answer);
                    } else {
                        jsPromptResult.cancel();
                    }
                }
                // This kind returns null, while every other kind returns Unit.INSTANCE.
                return null;
            case 1:
                Set selection = (Set) this.first;
                LinkedHashMap versesById = (LinkedHashMap) this.second;
                Cursor cursor = (Cursor) obj;
                Intrinsics.checkNotNullParameter(cursor, "it");
                // Column 1 is tested against the selection set and column 8 picks the rank.
                int verseId = cursor.getInt(1);
                String translationKey = cursor.getString(8);
                // Rank: 3 for lut1545, 0 for lut1912 when column 1 is in the set, 2 when it is not, else 1.
                int rank = 1;
                if (Intrinsics.areEqual(translationKey, "lut1545")) {
                    rank = 3;
                } else if (selection.contains(verseId) && Intrinsics.areEqual(translationKey, "lut1912")) {
                    rank = 0;
                } else if (!selection.contains(verseId)) {
                    rank = 2;
                }
                Integer canonicalId = Integer.valueOf(cursor.getInt(0));
                // The list is created the first time an id from column 0 appears, and the
                // LinkedHashMap keeps ids in first-seen order.
                Object verses = versesById.get(canonicalId);
                if (verses == null) {
                    verses = new ArrayList();
                    versesById.put(canonicalId, verses);
                }
                ((List) verses).add(new Pair(Integer.valueOf(rank), MapsKt.mapOf(new Pair[]{new Pair("reference", cursor.getString(5) + ' ' + cursor.getInt(2) + ',' + cursor.getInt(3)), new Pair("translation", cursor.getString(6)), new Pair("abbreviation", cursor.getString(7)), new Pair("text", cursor.getString(4))})));
                break;
            case 2:
                Set<Integer> passageIds = (LinkedHashSet) this.first;
                Set<Integer> verseIds = (LinkedHashSet) this.second;
                Cursor idCursor = (Cursor) obj;
                Intrinsics.checkNotNullParameter(idCursor, "it");
                // Both are sets, so an id that is already present is not added again.
                passageIds.add(Integer.valueOf(idCursor.getInt(0)));
                verseIds.add(Integer.valueOf(idCursor.getInt(1)));
                break;
            default:
                Map themeNames = (LinkedHashMap) this.first;
                LinkedHashMap themeCounts = (LinkedHashMap) this.second;
                Cursor themeCursor = (Cursor) obj;
                Intrinsics.checkNotNullParameter(themeCursor, "it");
                String themeId = themeCursor.getString(0);
                // A repeated theme id overwrites its name, so the last row's name is kept.
                themeNames.put(themeId, themeCursor.getString(1));
                Integer count = (Integer) themeCounts.get(themeId);
                // A missing count starts at 0, so rows (a, 2) and then (a, 3) leave a at 5.
                themeCounts.put(themeId, Integer.valueOf((count != null ? count.intValue() : 0) + themeCursor.getInt(2)));
                break;
        }
        // Only the cursor kinds reach this point.
        return Unit.INSTANCE;
    }
}
