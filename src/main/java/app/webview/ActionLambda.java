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
    public final int kind;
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
                    Throwable th = result.error;
                    Objects.requireNonNull(th);
                    errorReporter.getClass();
                    ErrorReporter.report(th);
                    jsPromptResult.cancel();
                } else {
                    String str = (String) result.value;
                    if (str != null) {
                        jsPromptResult.confirm(str);
                    } else {
                        jsPromptResult.cancel();
                    }
                }
                // This kind returns null, while every other kind returns Unit.INSTANCE.
                return null;
            case 1:
                Set set = (Set) this.first;
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.second;
                Cursor cursor = (Cursor) obj;
                Intrinsics.checkNotNullParameter(cursor, "it");
                int i = cursor.getInt(1);
                String string = cursor.getString(8);
                // Rank: 3 for lut1545, 0 for lut1912 when column 1 is in the set, 2 when it is not, else 1.
                int intValue = 1;
                if (Intrinsics.areEqual(string, "lut1545")) {
                    intValue = 3;
                } else if (set.contains(i) && Intrinsics.areEqual(string, "lut1912")) {
                    intValue = 0;
                } else if (!set.contains(i)) {
                    intValue = 2;
                }
                Integer valueOf = Integer.valueOf(cursor.getInt(0));
                // Rows are grouped by column 0. The LinkedHashMap keeps the keys in the order they
                // were first seen, and each list keeps its rows in cursor order.
                Object obj2 = linkedHashMap.get(valueOf);
                if (obj2 == null) {
                    obj2 = new ArrayList();
                    linkedHashMap.put(valueOf, obj2);
                }
                ((List) obj2).add(new Pair(Integer.valueOf(intValue), MapsKt.mapOf(new Pair[]{new Pair("reference", cursor.getString(5) + ' ' + cursor.getInt(2) + ',' + cursor.getInt(3)), new Pair("translation", cursor.getString(6)), new Pair("abbreviation", cursor.getString(7)), new Pair("text", cursor.getString(4))})));
                break;
            case 2:
                Set<Integer> set2 = (LinkedHashSet) this.first;
                Set<Integer> set3 = (LinkedHashSet) this.second;
                Cursor cursor2 = (Cursor) obj;
                Intrinsics.checkNotNullParameter(cursor2, "it");
                // Both sets drop duplicate values and keep the order in which values were first
                // added.
                set2.add(Integer.valueOf(cursor2.getInt(0)));
                set3.add(Integer.valueOf(cursor2.getInt(1)));
                break;
            default:
                Map map = (LinkedHashMap) this.first;
                LinkedHashMap linkedHashMap2 = (LinkedHashMap) this.second;
                Cursor cursor3 = (Cursor) obj;
                Intrinsics.checkNotNullParameter(cursor3, "it");
                String string2 = cursor3.getString(0);
                // A repeated key overwrites the earlier column 1 value, but column 2 is summed:
                // counts 2 then 5 give 7.
                map.put(string2, cursor3.getString(1));
                Integer num = (Integer) linkedHashMap2.get(string2);
                linkedHashMap2.put(string2, Integer.valueOf((num != null ? num.intValue() : 0) + cursor3.getInt(2)));
                break;
        }
        return Unit.INSTANCE;
    }
}
