/*
 * Stand-in for Firebase Analytics: logged events and screen views are kept in memory, in order,
 * as "name {key=value, ...}" (read them with getLoggedEvents()) and written to the log.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private static final List<String> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /** Stand-in only: every event and screen view logged so far. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    private static synchronized void record(String entry) {
        loggedEvents.add(entry);
        Log.i("FirebaseAnalytics", entry);
    }

    /**
     * Event names and params are not checked here, unlike the real one, which drops invalid
     * events.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder entry = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                entry.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        record(entry.append('}').toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        record("screen_view {screen_name=" + screenName + ", screen_class=" + screenClassOverride + "}");
    }
}
