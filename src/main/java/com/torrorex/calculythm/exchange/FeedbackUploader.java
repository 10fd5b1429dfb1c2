/*
 * Uploads a user's rating or feedback text to Firestore, and keeps it on the device when that
 * can't happen. sendFeedbackOrRating builds a map of device details plus a numbered Rating_n or
 * Feedback_n entry, where n counts items of that type per UTC day. It writes the map to
 * type/version/date/userId. When there is no user ID, no network, or the write fails,
 * saveUnsentData stores the map and sets an unsent flag, and uploadUnsentData, called from
 * AppInitializer after login, later writes it to Delayed_reports and clears both.
 */
package com.torrorex.calculythm.exchange;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torrorex.calculythm.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class FeedbackUploader {

    /**
     * Returns false when there is no connectivity service, no active network, or any exception.
     */
    private static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager != null ?
                    connectivityManager.getActiveNetworkInfo() : null;
            isNetworkConnected = activeNetworkInfo != null &&
                    activeNetworkInfo.isConnectedOrConnecting();

        } catch (Exception e) {
            isNetworkConnected = false;
        }

        return isNetworkConnected;
    }

    /**
     * Only one unsent report is kept: each call overwrites the stored map, date and version. The
     * map is saved as Gson JSON, and the flag written to the application prefs is what
     * AppInitializer checks before calling uploadUnsentData.
     */
    private static void saveUnsentData(final Context context, Map<String, Object> dataMap, String date, String version) {
        SharedPreferences prefsUpdate = (Objects.requireNonNull(context)).
                getSharedPreferences("SharedPreferences_UpdateFS_Key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editPrefs = prefsUpdate.edit();
        Gson gson = new Gson();
        String dataJson = gson.toJson(dataMap);
        editPrefs.putString("Saved_DataMap_Key", dataJson);
        editPrefs.putString("Date_Key", date);
        editPrefs.putString("Version_Key", version);
        editPrefs.apply();

        prefsUpdate = context.getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editAppPrefs = prefsUpdate.edit();
        editAppPrefs.putBoolean("Unsent_Feedback_Rating_Key", true);
        editAppPrefs.apply();
    }

    /**
     * Caches the Firebase uid, which uploadUnsentData prefers over looking up the current user.
     */
    private static void saveUserId(Context context, String mAFirebaseId) {
        SharedPreferences prefsUpdate = context.
                getSharedPreferences("SharedPreferences_UpdateFS_Key", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editPrefs = prefsUpdate.edit();
        editPrefs.putString("User_Id_Key", mAFirebaseId);
        editPrefs.apply();
    }

    /**
     * Does nothing unless a map, a date and a version are all stored. It uses the cached user ID
     * or, if there is none, the current user's uid; requireNonNull throws if nobody is signed in.
     */
    public static void uploadUnsentData(final Context context) {
        SharedPreferences prefsUpdate = Objects.requireNonNull(context).
                getSharedPreferences("SharedPreferences_UpdateFS_Key", Context.MODE_PRIVATE);

        final String unsentDataJson = prefsUpdate.getString("Saved_DataMap_Key", "");
        final String unsentDate = prefsUpdate.getString("Date_Key", "");
        final String unsentVersion = prefsUpdate.getString("Version_Key", "");

        if (!unsentDataJson.equals("") && !unsentDate.equals("") && !unsentVersion.equals("")) {
            final SharedPreferences prefs = prefsUpdate;

            Type typeToken = new TypeToken<Map<String, Object>>() {}.getType();
            Gson gson = new Gson();
            // Gson reads JSON numbers into a Map<String,Object> as Double, so a rating saved as a
            // float comes back as a double.
            Map<String, Object> unsentDataMap = gson.fromJson(unsentDataJson, typeToken);

            String mAFirebaseId = prefs.getString("User_Id_Key", "");
            FirebaseAuth mAuth = FirebaseAuth.getInstance();

            if (mAFirebaseId.equals("") && mAuth != null) {
                mAFirebaseId = Objects.requireNonNull(mAuth.getCurrentUser()).getUid();

                if (!mAFirebaseId.equals("")) {
                    saveUserId(context, mAFirebaseId);
                } else {
                    // Log failure in Crashlytics and don't do automatic try again
                    FirebaseCrashlytics.getInstance().log(
                            "UpdateFS Failed to acquire FireStore uid, mAuth not null");
                }
            }

            if (!mAFirebaseId.equals("")) {
                // set replaces the whole document at Delayed_reports/version/date/uid.
                final Task<Void> firestoreUnsent = FirebaseFirestore.getInstance()
                        .collection("Delayed_reports")
                        .document(unsentVersion)
                        .collection(unsentDate)
                        .document(mAFirebaseId)
                        .set(unsentDataMap);

                firestoreUnsent.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // The stored report and the flag are cleared only after the write
                        // succeeds. On failure both stay for the next call.
                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putString("Saved_DataMap_Key", "");
                        editPrefs.putString("Date_Key", "");
                        editPrefs.putString("Version_Key", "");
                        editPrefs.apply();

                        SharedPreferences prefs2 = context.getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE);
                        editPrefs = prefs2.edit();
                        editPrefs.putBoolean("Unsent_Feedback_Rating_Key", false);
                        editPrefs.apply();
                    }
                });

                firestoreUnsent.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Log exception in Crashlytics and don't do automatic try again
                        FirebaseCrashlytics.getInstance().log("Failed to upload unsent data to FireStore");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });

            }

        }
    }

    /**
     * Shows a short green toast on success and a long red toast on failure, both centred and
     * stretched to full width.
     */
    private static void showUploadToast(final Context context, boolean uploadSuccess) {
        Resources resources = context.getResources();

        if (uploadSuccess) {
            final Toast toast = Toast.makeText(context, resources.getString(R.string.feedback_upload_success), Toast.LENGTH_SHORT);
            toast.getView().setBackground(resources.getDrawable(R.drawable.bg_toast_green, context.getTheme()));
            toast.getView().setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            final Toast toast = Toast.makeText(context, resources.getString(R.string.feedback_upload_failure), Toast.LENGTH_LONG);
            toast.getView().setBackground(resources.getDrawable(R.drawable.bg_toast_red, context.getTheme()));
            toast.getView().setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Feedback text decides the type: after trimming, empty or whitespace-only text makes a Rating
     * upload, and anything else makes a Feedback upload that also carries the rating as
     * LastRating. score is sent as Store_Rated, and dialog may be null.
     */
    public static void sendFeedbackOrRating(final Context context, final Dialog dialog, float rating, String feedback, boolean score) {
        boolean newFeedbackSameDate = false;
        boolean newRatingSameDate = false;
        String type = "";
        int itemNumber = 1;

        SharedPreferences prefsUpdate = context.
                getSharedPreferences("SharedPreferences_UpdateFS_Key", Context.MODE_PRIVATE);
        boolean isNetworkConnected = isNetworkConnected(context);

        String version = "";
        // If the package can't be found, version stays empty.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        String mAFirebaseId = prefsUpdate.getString("User_Id_Key", "");
        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        // Online, the current user's uid replaces the cached one, and requireNonNull throws if
        // nobody is signed in. Offline, the cached ID is used, and it may be empty.
        if (mAuth != null && isNetworkConnected) {
            mAFirebaseId = Objects.requireNonNull(mAuth.getCurrentUser()).getUid();

            if (!mAFirebaseId.equals("")) {
                saveUserId(context, mAFirebaseId);
            } else {
                // Log failure in Crashlytics and don't do automatic try again
                FirebaseCrashlytics.getInstance().log(
                        "UpdateFS Failed to acquire FireStore uid, mAuth not null");
            }
        }

        String currLocale = Locale.getDefault().getDisplayName(new Locale("en", "GB"));
        String device = Build.BRAND + " (" + Build.MANUFACTURER + ") "
                + Build.MODEL + " (" + Build.PRODUCT + ", " + Build.DEVICE + ")";
        String feedbackTxt = feedback.trim();
        String osVersion = "Android API " + Build.VERSION.SDK_INT;

        // Return a date-only string of today date
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(calendar.getTimeZone());
        final String todayDate = sdf.format(calendar.getTime());

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("DefaultLocale", currLocale);
        dataMap.put("Device", device);
        dataMap.put("OS_Version", osVersion);
        dataMap.put("Store_Rated", score);

        if (feedbackTxt.equals("") || feedbackTxt.isEmpty()) {

            type = "Rating";

            // The last rating is stored as date#n. The default none# gives the date part none,
            // which never equals today, so numbering starts at 1.
            String existingDate = prefsUpdate.getString("Date_Last_Rating_Key", "none#");
            int indexOfDivision = existingDate.indexOf("#");
            existingDate = existingDate.substring(0, indexOfDivision);

            if (todayDate.equals(existingDate)) {
                newRatingSameDate = true;
                String existingNumber = prefsUpdate.getString("Date_Last_Rating_Key", "none#");
                // Example: a stored today#3 loses the # and today's date, leaving 3, so itemNumber
                // becomes 4 and the entry is Rating_4. If parsing fails, itemNumber stays 1.
                existingNumber = existingNumber.replace("#", "").replace(todayDate, "");

                try {
                    itemNumber = Integer.parseInt(existingNumber) + 1; // Next item number for today
                } catch (Exception ignored) { }
            }

            dataMap.put("Rating_" + itemNumber, rating);


        } else { // Feedback text exists

            type = "Feedback";

            // Feedback keeps its own date#n counter, numbered separately from ratings.
            String existingDate = prefsUpdate.getString("Date_Last_Feedback_Key", "none#");
            int indexOfDivision = existingDate.indexOf("#");
            existingDate = existingDate.substring(0, indexOfDivision);

            if (todayDate.equals(existingDate)) {
                newFeedbackSameDate = true;
                String existingNumber = prefsUpdate.getString("Date_Last_Feedback_Key", "none#");
                existingNumber = existingNumber.replace("#", "").replace(todayDate, "");

                try {
                    itemNumber = Integer.parseInt(existingNumber) + 1;  // Next item number for today
                } catch (Exception ignored) { }
            }

            dataMap.put("Feedback_" + itemNumber, feedbackTxt);

            dataMap.put("LastRating", rating);

        }

        // Final variables for the Listeners
        final String versionFinal = version;
        final String typeFinal = type;

        // Saved only when the upload succeeds, so an offline or failed item leaves the counter as
        // it is, and the next item reuses the same number.
        final String toPutInPrefs = todayDate + "#" + itemNumber;

        final SharedPreferences.Editor editPrefs = prefsUpdate.edit();

        final OnSuccessListener<Void> successRatingFeedbackUpload = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                if (typeFinal.equals("Feedback")) {
                    showUploadToast(context, true);
                    // Only feedback gets a success toast; ratings finish without one.
                    editPrefs.putString("Date_Last_Feedback_Key", toPutInPrefs);
                } else {
                    editPrefs.putString("Date_Last_Rating_Key", toPutInPrefs);
                }

                editPrefs.apply();

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        final OnFailureListener failureRatingFeedbackUpload = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (typeFinal.equals("Feedback")) {
                    showUploadToast(context, false);

                    if (dialog != null) {
                        // After a failure the feedback dialog is shown again, while a rating's
                        // dialog is closed.
                        dialog.show();
                    }
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                // The failed item replaces any unsent report already stored.
                saveUnsentData(context, dataMap, todayDate, versionFinal);
                // Log exception in Crashlytics and don't do automatic try again
                FirebaseCrashlytics.getInstance().log("Failed to upload data (" +
                        typeFinal + ") to FireStore");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        };

        // Without an ID or a network connection, nothing is sent and the dialog is left as it is.
        // The report waits for uploadUnsentData.
        if (mAFirebaseId.equals("") || !isNetworkConnected) {
            saveUnsentData(context, dataMap, todayDate, versionFinal);

        } else {
            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            // A later item on the same day updates that day's document, adding Rating_n or
            // Feedback_n next to the earlier entries. A Firestore update fails if the document
            // doesn't exist, which leads to the failure listener. The first item of the day uses
            // set, which creates or replaces the document.
            if (newFeedbackSameDate || newRatingSameDate) {
                final Task<Void> firestoreRatingFeedback =
                        firestore.collection(typeFinal)
                                .document(versionFinal)
                                .collection(todayDate)
                                .document(mAFirebaseId)
                                .update(dataMap);

                firestoreRatingFeedback.addOnSuccessListener(successRatingFeedbackUpload);
                firestoreRatingFeedback.addOnFailureListener(failureRatingFeedbackUpload);

            } else {
                final Task<Void> firestoreRatingFeedback =
                        firestore.collection(typeFinal)
                                .document(versionFinal)
                                .collection(todayDate)
                                .document(mAFirebaseId)
                                .set(dataMap);

                firestoreRatingFeedback.addOnSuccessListener(successRatingFeedbackUpload);
                firestoreRatingFeedback.addOnFailureListener(failureRatingFeedbackUpload);

            }

        }

    }

}
