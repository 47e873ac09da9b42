/*
 * Executor that posts each command to the main looper's queue, so the command always runs later on
 * the main thread, even when execute is called from that thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Kind 1: runs the recognition support callback on the main thread.
 */
public final class MainThreadExecutor implements Executor {
    public final int kind;

    public MainThreadExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        // A fresh Handler per call works because every such handler feeds the same main message
        // queue.
        new Handler(Looper.getMainLooper()).post(command);
    }
}
