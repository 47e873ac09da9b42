/*
 * Per-row callback for cursor walks: invoke reads the current row's first column as an int and
 * either adds it to a target Set (kind 2) or overwrites a target Ref.ObjectRef, so after a query
 * the ref holds the last row's value. deliver instead treats the target as a MethodChannel.Result.
 */
package app.webview;

import android.database.Cursor;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Kind 2 adds a row's first column to a set, kind 3 stores it in a Ref.ObjectRef; kind 4 answers a
 * waiting stop with the session state.
 */
public final class ResultCallback implements Function1 {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object row) {
        Cursor cursor = (Cursor) row;
        switch (kind) {
            case 2:
                ((Set) target).add(cursor.getInt(0));
                break;
            default:
                ((Ref.ObjectRef) target).element = cursor.getInt(0);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Valid only when the target is a MethodChannel.Result; the state map becomes the call's
     * success value.
     */
    public final void deliver(Map state) {
        ((MethodChannel.Result) target).success(state);
    }
}
