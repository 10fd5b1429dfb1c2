/*
 * Sets up Firebase work at app start: it makes sure an anonymous Firebase user exists, then
 * retries any saved feedback upload, optionally attaches an ExchangeRateUpdater, and after a short
 * delay fetches Remote Config. The fetched values become stored settings: a pending policy notice,
 * a higher history limit, and either a time-limited test-mode grant for listed user IDs or the
 * free tier limits. The static prefs field links these steps: initAnonymousLogin assigns it, and
 * the fetch listener later reads and writes through it. Results are written both to
 * SharedPreferences and to MainActivity's static setters.
 */
package com.torrorex.calculythm.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.torrorex.calculythm.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppInitializer {

    /**
     * Application preferences, assigned in initAnonymousLogin. The fetch listener relies on this
     * assignment having happened, which holds because scheduleConfigFetch is only called from
     * there.
     */
    private static SharedPreferences prefs;

    private static void scheduleConfigFetch(final Context context) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. The fetch then starts 1500 ms later on that same thread.
        Handler launchHandler = new Handler();
        launchHandler.postDelayed(new Runnable() {
            @Override
            public void run() { fetchRemoteConfig(context); }
        }, 1500);
    }

    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
     * also shows the platform's error dialog, and for that context must be an Activity or the cast
     * throws. Errors the user cannot resolve just return false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                // 2404 is passed as the request code for the result of the resolution activity the
                // dialog may start.
                googleApiAvailability.getErrorDialog((Activity) context, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers in-app defaults, fetches remote values and, on success, turns them into stored
     * settings and MainActivity state. Nothing here is awaited; all results arrive in the
     * listeners.
     */
    private static void fetchRemoteConfig(final Context context) {
        // no cache for debuggable builds, otherwise 12h
        long cacheExpiration = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? 0L : TimeUnit.HOURS.toSeconds(12L);
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // These defaults are what the getters return for keys the server doesn't supply. With
        // policy_changed_date at 0 the policy notice below can never fire, and an empty
        // test_mode_active turns test mode off.
        Map<String,Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("policy_changed_date", 0);
        remoteConfigDefaults.put("policies_changed_docs", "");
        remoteConfigDefaults.put("free_tier_conv", 2);
        remoteConfigDefaults.put("free_tier_exch", 2);
        remoteConfigDefaults.put("free_tier_calcs", 10);
        remoteConfigDefaults.put("free_tier_vars", 10);
        remoteConfigDefaults.put("free_tier_frequency_day", 2);
        remoteConfigDefaults.put("max_history_items", 35);
        remoteConfigDefaults.put("test_mode_active", "");
        remoteConfigDefaults.put("test_mode_time", 72);
        remoteConfigDefaults.put("single_item_1ad", 60);
        remoteConfigDefaults.put("single_item_2ads", 180);
        remoteConfigDefaults.put("single_item_3ads", 360);
        remoteConfigDefaults.put("double_item_1ad", 30);
        remoteConfigDefaults.put("double_item_2ads", 60);
        remoteConfigDefaults.put("double_item_3ads", 180);
        remoteConfigDefaults.put("multiple_item_1ad", 0);
        remoteConfigDefaults.put("multiple_item_2ads", 30);
        remoteConfigDefaults.put("multiple_item_3ads", 60);
        remoteConfigDefaults.put("combine_calc_var", false);
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);

        // Values cached for less than cacheExpiration seconds are served without a network
        // request: 0 in debuggable builds, 43200 otherwise.
        final Task<Void> remoteConfigFetch = remoteConfig.fetch(cacheExpiration);
        remoteConfigFetch.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {

                    remoteConfig.activate();

                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    long policiesChangedDate = remoteConfig.getLong("policy_changed_date");
                    String policiesChangedDocs = remoteConfig.getString("policies_changed_docs");
                    long termsAccepted = MainActivity.getTermsAccepted();

                    // Stores the changed documents only for a user who accepted terms (timestamp
                    // above 0) before the policy change date. For example, accepted at 1000 and
                    // changed at 2000 stores the docs, while accepted at 3000 or never accepted
                    // (0) does not.
                    if (termsAccepted > 0 && (termsAccepted < policiesChangedDate) && !policiesChangedDocs.equals("")) {
                        prefsEditor.putString("Updated_Policies_Key", policiesChangedDocs);
                        // This apply commits only the policy entry. The later edits on the same
                        // editor are committed by the apply at the end.
                        prefsEditor.apply();
                    }

                    // Free Tier Usage
                    long freeTierConv = remoteConfig.getLong("free_tier_conv");
                    long freeTierExch = remoteConfig.getLong("free_tier_exch");
                    long freeTierCalcs = remoteConfig.getLong("free_tier_calcs");
                    long freeTierVars = remoteConfig.getLong("free_tier_vars");
                    long freeTierFrequencyDay = remoteConfig.getLong("free_tier_frequency_day");

                    // Max History Items
                    SharedPreferences prefsSettings = context.getSharedPreferences("SharedPrefs_Settings_Key", Context.MODE_PRIVATE);
                    int maxHistoryItems = (int) remoteConfig.getLong("max_history_items");
                    boolean maxHistoryChanged = prefsSettings.getBoolean("Max_History_Changed_Key", false);

                    // If user hasn't changed the MaxHistory Setting
                    if (maxHistoryItems > 35 && !maxHistoryChanged) {
                        SharedPreferences.Editor prefsSettingsEditor = prefsSettings.edit();
                        prefsSettingsEditor.putInt("Max_History_Setting_Key", maxHistoryItems);
                        prefsSettingsEditor.apply();
                    }

                    // Test mode
                    String userIds = remoteConfig.getString("test_mode_active");
                    long timeTestModel = prefs.getLong("Expiry_Test_Key", 0L);

                    boolean activeTestMode = false;
                    // Test mode is considered only when an ID list is configured and any earlier
                    // grant has run out; a missing expiry reads as 0, which is always in the past.
                    // While a grant is still running, activeTestMode stays false and the free tier
                    // branch below runs instead.
                    if (!userIds.equals("") && (timeTestModel < System.currentTimeMillis())) {
                        SharedPreferences sharedPrefsUpdate = context.
                                getSharedPreferences("SharedPreferences_UpdateFS_Key",0);
                        String mAFirebaseId = sharedPrefsUpdate.getString("User_Id_Key", "");

                        // contains is a substring check on the whole configured string, so the ID
                        // only has to appear somewhere in it. The empty-ID test matters because an
                        // empty string would match any list.
                        if (!mAFirebaseId.equals("") && userIds.contains(mAFirebaseId)) {
                            activeTestMode = true;
                        }
                    }

                    // Activate test mode for this user until it expires
                    if (activeTestMode) {
                        GregorianCalendar calendarTest = new GregorianCalendar();
                        calendarTest.setTimeInMillis(System.currentTimeMillis());
                        // The expiry is now plus test_mode_time hours; the default of 72 puts it
                        // three days ahead.
                        calendarTest.add(Calendar.HOUR, (int) remoteConfig.getLong("test_mode_time")); // + X hours
                        long timeExpires = calendarTest.getTimeInMillis();

                        prefsEditor.putLong("Expiry_Test_Key", timeExpires);
                        // The grant is set both in memory on MainActivity and in prefs, so it
                        // covers the current session and survives a restart.
                        MainActivity.setConvLeft(999999);
                        MainActivity.setExchLeft(999999);
                        MainActivity.setExpiryConv(timeExpires);
                        MainActivity.setExpiryExch(timeExpires);
                        MainActivity.setExpiryCalcs(timeExpires);
                        MainActivity.setExpiryVars(timeExpires);
                        MainActivity.setSubscribed(timeExpires);
                        prefsEditor.putInt("Conv_Left_Key", 999999);
                        prefsEditor.putInt("Exch_Left_Key", 999999);
                        prefsEditor.putLong("Expiry_Conv_Key", timeExpires);
                        prefsEditor.putLong("Expiry_Exch_Key", timeExpires);
                        prefsEditor.putLong("Expiry_Calcs_Key", timeExpires);
                        prefsEditor.putLong("Expiry_Vars_Key", timeExpires);
                        prefsEditor.putLong("Subscribed_Key", timeExpires);
                    }

                    // Apply the remote free tier limits when not in test mode
                    if (!activeTestMode) {
                        MainActivity.setFreeTierConv((int) freeTierConv);
                        MainActivity.setFreeTierExch((int) freeTierExch);
                        MainActivity.setFreeTierCalcs((int) freeTierCalcs);
                        MainActivity.setFreeTierVars((int) freeTierVars);
                        MainActivity.setFreeTierFrequencyDay((int) freeTierFrequencyDay);
                        prefsEditor.putInt("Free_Tier_Conv_Key", (int) freeTierConv);
                        prefsEditor.putInt("Free_Tier_Exch_Key", (int) freeTierExch);
                        prefsEditor.putInt("Free_Tier_Calcs_Key", (int) freeTierCalcs);
                        prefsEditor.putInt("Free_Tier_Vars_Key", (int) freeTierVars);
                        prefsEditor.putInt("Free_Tier_Frequency_Day_Key", (int) freeTierFrequencyDay);
                    }

                    // Commits the test-mode or free tier entries added above.
                    prefsEditor.apply();

                } else {
                    // A failed fetch reaches both this branch and the failure listener below, so
                    // it is logged twice. Only the failure listener has the exception to record.
                    FirebaseCrashlytics.getInstance().log(
                            "InitClient Failed to retrieve remoteConfig data, task unsuccessful");
                }
            }

        });

        remoteConfigFetch.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().log(
                        "InitClient Failed to retrieve remoteConfig data, OnFailureListener fired");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Assigns prefs, makes sure a Firebase user exists, and then runs the same three steps in both
     * branches. It retries a saved feedback upload, attaches an ExchangeRateUpdater when action is
     * Update_Firebase_Key, and schedules the Remote Config fetch. context must be an Activity
     * because it is cast to one.
     */
    public static void initAnonymousLogin(final Context context, final String action) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Must be set before either branch, because the listeners here and fetchRemoteConfig both
        // read it.
        prefs = context.getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE);

        if (currentUser == null) {
            Task<AuthResult> taskMain = mAuth.signInAnonymously();
            // Activity-scoped listeners are removed when the Activity stops. A sign-in that
            // finishes after that point runs none of the steps below.
            taskMain.addOnCompleteListener(((Activity) context), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // These steps run only after sign-in succeeds, since uploadUnsentData asks
                        // for the current user's uid when no ID is cached.
                        boolean unsentDataRating = prefs.getBoolean("Unsent_Feedback_Rating_Key", false);
                        if (unsentDataRating) {
                            FeedbackUploader.uploadUnsentData(context);
                        }

                        if (action.equals("Update_Firebase_Key")) {
                            new ExchangeRateUpdater().attach(context);
                        }

                        scheduleConfigFetch(context);

                    } else {
                        // Log failure in Crashlytics and don't do automatic try again
                        FirebaseCrashlytics.getInstance().log(
                                "InitClient Failed to login anonymously to FireStore: onComplete !task.isSuccessful()");
                    }
                }
            });
            taskMain.addOnFailureListener((Activity) context, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Log exception in Crashlytics and don't do automatic try again
                    FirebaseCrashlytics.getInstance().log(
                            "InitClient Failed to login anonymously to FireStore: onFailure");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } else {
            // Already signed in, so the same three steps run at once.
            boolean unsentData = prefs.getBoolean("Unsent_Feedback_Rating_Key", false);
            if (unsentData) {
                FeedbackUploader.uploadUnsentData(context);
            }

            if (action.equals("Update_Firebase_Key")) {
                new ExchangeRateUpdater().attach(context);
            }

            scheduleConfigFetch(context);
        }
    }

}
