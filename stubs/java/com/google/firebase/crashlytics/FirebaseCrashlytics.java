/*
 * Stand-in for Firebase Crashlytics: log messages and recorded exceptions are kept in memory, in
 * order (read them with getLoggedMessages()), and written to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final List<String> loggedMessages = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /** Stand-in only: every message and exception recorded so far ("exception: ..." for the latter). */
    public synchronized List<String> getLoggedMessages() {
        return new ArrayList<>(loggedMessages);
    }

    public synchronized void log(String message) {
        loggedMessages.add(message);
        Log.i("FirebaseCrashlytics", message);
    }

    public synchronized void recordException(Throwable throwable) {
        loggedMessages.add("exception: " + throwable);
        Log.w("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
