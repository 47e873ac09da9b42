// Stand-in for the webview plugin's InstanceManager (pairs native objects with the identifiers Dart knows them by).
package app.webview;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceManager {
    /** Identifiers of instances created on the host side start here, as in the plugin. */
    private static final long MIN_HOST_CREATED_IDENTIFIER = 65536;

    /**
     * This stub holds entries strongly and never removes them. The plugin's manager keeps weak
     * references and drops an entry once its object is collected.
     */
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private final Map<Long, Object> instances = new HashMap<>();
    private long nextIdentifier = MIN_HOST_CREATED_IDENTIFIER;

    public synchronized boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    /** Adds an instance created on the host side and returns its new identifier. */
    public synchronized long addHostCreatedInstance(Object instance) {
        if (identifiers.containsKey(instance)) {
            throw new IllegalArgumentException("Instance of " + instance.getClass() + " has already been added.");
        }
        long identifier = nextIdentifier++;
        identifiers.put(instance, identifier);
        instances.put(identifier, instance);
        return identifier;
    }

    public synchronized Long getIdentifierForStrongReference(Object instance) {
        return identifiers.get(instance);
    }

    public synchronized Object getInstance(long identifier) {
        return instances.get(identifier);
    }
}
