package app;

import java.util.concurrent.Executors;

public final class AppExecutors {
    public static volatile AppExecutors instance;
    public final Object lock;

    // Kind 1 builds the default executor; any other kind delegates to a new default one.
    public AppExecutors(int kind) {
        super();
        switch (kind) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, new NamedThreadFactory());
                return;
            default:
                // The lock of any other kind is a fresh kind-1 instance, so construction recurses
                // exactly once.
                lock = new AppExecutors(1);
                return;
        }
    }
}
