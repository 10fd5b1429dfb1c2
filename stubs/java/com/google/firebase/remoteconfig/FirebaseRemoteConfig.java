/*
 * Stand-in for Firebase Remote Config: answers the defaults given to setDefaultsAsync (else
 * false / 0 / "" as the real one does); fetch and activate complete successfully with nothing from
 * a server, so no remote value (e.g. a test-mode user list) ever arrives.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.putAll(defaultsMap);
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing new is activated: false, as the real one answers then. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public synchronized boolean getBoolean(String key) {
        Object value = defaults.get(key);
        // Only "true" (any case) counts here; the real one also takes 1, yes, on and the like.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public synchronized long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : value.toString();
    }
}
