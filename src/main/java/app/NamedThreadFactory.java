/*
 * Hands out threads named "AppExecutors-" plus a running number, so they read AppExecutors-1,
 * AppExecutors-2 and so on in creation order, returned unstarted.
 */
package app;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of the app's executor, numbered from 1.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        // incrementAndGet is atomic, so concurrent calls never share a number, and the counter's
        // start at 0 makes the first name end in 1.
        return new Thread(runnable, "AppExecutors-" + count.incrementAndGet());
    }
}
