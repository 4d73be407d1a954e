/*
 * A static registry keyed by config type: getConfig returns the current config and can register a
 * listener, and setConfig replaces the config and tells that type's listeners. Only "ads" gets a
 * default, a new AdConfig made on first request; any other unset type returns null. Both maps are
 * guarded by the class lock.
 */
package com.inmobi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the current config of each type and tells the registered listeners of a new one.
 */
public final class ConfigLoader {
    private static final Map<String, AdConfigBase> configs = new HashMap<>();
    private static final Map<String, List<ConfigListener>> listeners = new HashMap<>();

    public interface ConfigListener {
        void onConfigChanged(AdConfigBase config);
    }

    public static synchronized AdConfigBase getConfig(String type, String accountId, ConfigListener listener) {
        if (listener != null) {
            // Each call adds the listener again, so a listener passed twice is told twice.
            listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
        }
        if (!configs.containsKey(type) && type.equals("ads")) {
            configs.put(type, new AdConfig());
        }
        return configs.get(type);
    }

    /**
     * The one place a new config enters: it replaces the config of its type and reaches that
     * type's listeners.
     */
    public static void setConfig(String type, AdConfigBase config) {
        List<ConfigListener> toTell;
        synchronized (ConfigLoader.class) {
            configs.put(type, config);
            // Listeners are copied under the lock and called outside it, so a listener can call
            // back into ConfigLoader without deadlock, and the registered list can change during
            // the calls.
            toTell = new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()));
        }
        for (ConfigListener listener : toTell) {
            listener.onConfigChanged(config);
        }
    }
}
