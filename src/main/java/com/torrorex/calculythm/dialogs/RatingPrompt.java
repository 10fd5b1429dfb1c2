package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.exchange.FeedbackUploader;

import java.util.Objects;

/**
 * Rating state is kept in static fields, so only one prompt flow should be active at a time; the
 * editor is replaced on every showRatingIfDue call.
 */
public class RatingPrompt {

    // Collects star value selected into private variable
    private static float selectedRating = 0;

    private static SharedPreferences.Editor prefsEditor;

    //Whether the user has entered feedback
    private static boolean hasFeedback;

    /**
     * Decides whether to show the rating prompt and updates the launch and prompt counters;
     * runImmediate skips the launch-count and delay checks, but never the exit after an
     * unfavourable rating.
     */
    public static void showRatingIfDue(Context context, boolean runImmediate) {
        String ratedVersionCode = "";
        SharedPreferences prefsRating = context.getSharedPreferences("SharedPrefs_Rating_Key", Context.MODE_PRIVATE);
        prefsEditor = prefsRating.edit();

        //Get previous counters
        int appLaunchTimes = prefsRating.getInt("App_LaunchCount_Key", 0);
        int ratingReminderTimes = prefsRating.getInt("Rating_Dialog_LaunchCount_Key", 0);

        //Examine current version
        String packageName = context.getPackageName();
        String versionCode = "";
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        //Check if the latest version of app corresponds to last_version (user has updated)
        String storedRatedVersion = prefsRating.getString("Rated_Version_Key", "");
        String lastVersion = prefsRating.getString("Last_Version_Key", "");
        // First run stores the current version so the version-change reset below does not fire
        // right away.
        if (lastVersion.equals("")) {
            prefsEditor.putString("Last_Version_Key", versionCode);
            lastVersion = versionCode;
        }

        String rateStatus = prefsRating.getString("RateStatus_Key", "");

        //Reset all counters when the version has changed
        long timeDuringRatingInMS = prefsRating.getLong("Date_Last_Rating_Key", 0);
        // A new version clears every counter and status; ratedVersionCode then stays "", so the
        // exit check below cannot match on this launch.
        if (!lastVersion.equals(versionCode)) {
            prefsEditor.putString("Last_Version_Key", versionCode);
            prefsEditor.putString("Rated_Version_Key", "");
            prefsEditor.putInt("App_LaunchCount_Key", 0);
            prefsEditor.putInt("Rating_Dialog_LaunchCount_Key", 0);
            prefsEditor.putString("RateStatus_Key", "");
            prefsEditor.putLong("Date_Last_Rating_Key", 0);
            prefsEditor.apply();

            appLaunchTimes = 0;
            ratingReminderTimes = 0;
            rateStatus = "";
            timeDuringRatingInMS = 0;
        } else ratedVersionCode = storedRatedVersion;

        //Exit if this version has already been rated in the store, or has been rated unfavourably
        if ((ratedVersionCode.equals(versionCode) && ((rateStatus.equals("Store_Rated") || rateStatus.equals("Already_Rated"))) && !runImmediate) ||
                ratedVersionCode.equals(versionCode) && rateStatus.equals("Unfavourable_Rating"))
            return;

        //Skip until the app has been launched 5 times
        prefsEditor.putInt("App_LaunchCount_Key", ++appLaunchTimes);
        if (appLaunchTimes < 5 && !runImmediate) {
            prefsEditor.apply();
            return;
        }
        long nowInMS = System.currentTimeMillis();

        //Remember the first launch date
        if (prefsRating.getLong("First_LaunchDate_Key", 0) == 0) {
            prefsEditor.putLong("First_LaunchDate_Key", nowInMS);
            prefsEditor.putLong("Date_Last_Rating_Key", nowInMS);
            prefsEditor.apply();
            timeDuringRatingInMS = nowInMS;
        }

        //Setup the new rating prompt delay (3 days)
        double numDaysToDelay = 3;

        //Lengthen the delay with the number of prompts already shown
        if (ratingReminderTimes > 1) {
            numDaysToDelay = ratingReminderTimes * 3;

            //Wait longer if the user has rated internally
            if (rateStatus.equals("Internal_Rated"))
                numDaysToDelay *= 1.5;
        }

        //Show the prompt once the delay has passed or when forced
        if (nowInMS >= (long) (timeDuringRatingInMS + numDaysToDelay * 24 * 60 * 60 * 1000) || runImmediate) {
            ratingReminderTimes = prefsRating.getInt("Rating_Dialog_LaunchCount_Key", 0) + 1;
            // Past 9 prompts the prompt count wraps to 1 and the launch count goes back to 0, so
            // the 5-launch wait starts over.
            prefsEditor.putInt("Rating_Dialog_LaunchCount_Key", ratingReminderTimes > 9 ? 1 : ratingReminderTimes);
            prefsEditor.putInt("App_LaunchCount_Key", ratingReminderTimes > 9 ? 0 : appLaunchTimes);
            prefsEditor.putLong("Date_Last_Rating_Key", System.currentTimeMillis());
            prefsEditor.apply();

            //Prompt the user
            showIntroDialog(context, versionCode, packageName);
        }

        prefsEditor.apply();
    }

    /**
     * Shows the star prompt; the OK button stays disabled until a star value is picked, so
     * selectedRating is never the 0 reset value when OK is pressed.
     */
    private static void showIntroDialog(Context context, String versionCode, String packageName) {
        //Create the rating dialog
        final Dialog dialog = new Dialog(context);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Assign layout
        dialog.setContentView(R.layout.popup_rating_intro);
        dialog.setCanceledOnTouchOutside(false);

        TextView okButton = dialog.findViewById(R.id.okButtonTV);
        okButton.setEnabled(false);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        selectedRating = 0;
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBarStar, float rating, boolean byUserOrTouch) {
                selectedRating = rating;
                okButton.setEnabled(true);
            }
        });

        //Ways by which the user either rates the app, has already rated it in the store or snoozes
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putLong("Date_Last_Rating_Key", System.currentTimeMillis());
                prefsEditor.putString("Rated_Version_Key", versionCode);

                // Under 4 stars counts as unfavourable, which stops all later prompts for this
                // version, even forced ones.
                String rating = selectedRating < 4 ? "Unfavourable_Rating" : "Internal_Rated";
                prefsEditor.putString("RateStatus_Key", rating);
                prefsEditor.apply();

                dialog.dismiss();
                showResponseDialog(context, selectedRating, packageName);
            }
        });

        TextView alreadyRatedButton = dialog.findViewById(R.id.alreadyRatedButtonTV);
        alreadyRatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putLong("Date_Last_Rating_Key", System.currentTimeMillis());
                prefsEditor.putString("Rated_Version_Key", versionCode);
                prefsEditor.putString("RateStatus_Key", "Already_Rated");
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        //Snooze the operation
        TextView remindButton = dialog.findViewById(R.id.remindButtonTV);
        // Snoozing writes nothing, so the next prompt follows the delay already set in
        // showRatingIfDue.
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the response dialog; which button group is shown depends on the star value passed in.
     */
    private static void showResponseDialog(final Context context, final float rating, final String packageName) {
        //Create the rating response dialog
        final Dialog dialog = new Dialog(context);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Assign layout
        dialog.setContentView(R.layout.popup_rating_response);
        dialog.setCanceledOnTouchOutside(false);
        Resources resources = context.getResources();

        //Assign View Objects:
        //Behavior depends on selected number of stars, certain objects should not be enabled or visible at one time, thus

        TextView responseTV = dialog.findViewById(R.id.responseTV);
        TextView storeOrFeedbackTV = dialog.findViewById(R.id.storeOrFeedbackTV);

        //Feedback Cluster (feedback text field and character counter)
        final EditText feedbackET = dialog.findViewById(R.id.feedbackET);
        TextView numberCharTV = dialog.findViewById(R.id.numberCharTV);

        //Play Store Cluster
        LinearLayout toStoreLL = dialog.findViewById(R.id.toStoreLL);
        TextView remind1ButtonTV = dialog.findViewById(R.id.remind1ButtonTV);
        final TextView sendOnlyButtonTV = dialog.findViewById(R.id.sendOnlyButtonTV);
        final TextView rateStoreButtonTV = dialog.findViewById(R.id.rateStoreButtonTV);

        //Send Feedback Cluster
        LinearLayout onlyFeedbackLL = dialog.findViewById(R.id.onlyFeedbackLL);
        TextView remind2ButtonTV = dialog.findViewById(R.id.remind2ButtonTV);
        final TextView sendButtonTV = dialog.findViewById(R.id.sendButtonTV);

        //Show/Hide Buttons in different scenarios where different star ratings has been chosen
        if (rating < 2.5) {                 //Thumbs down (up to 2 stars)
            //Show response and desired feedback strategy
            responseTV.setText(resources.getString(R.string.rating_neg_response));
            storeOrFeedbackTV.setText(resources.getString(R.string.rating_provide_neg_feedback));

            //Show button cluster Send Button + Remind Later Cluster+Compulsory feedback
            toStoreLL.setVisibility(View.GONE);

            remind1ButtonTV.setVisibility(View.GONE);
            sendOnlyButtonTV.setVisibility(View.GONE);
            rateStoreButtonTV.setVisibility(View.GONE);

            onlyFeedbackLL.setVisibility(View.VISIBLE);
            remind2ButtonTV.setVisibility(View.VISIBLE);
            sendButtonTV.setVisibility(View.VISIBLE);
            sendButtonTV.setEnabled(false); //Enable as soon as feedback has been entered

            //Feedback is compulsory
        } else if (rating >= 2.5 && rating < 4) {  //Neutral (3 stars)
            //Show response and desired feedback strategy
            responseTV.setText(resources.getString(R.string.rating_neutral_response));
            storeOrFeedbackTV.setText(resources.getString(R.string.rating_provide_neutral_feedback));

            //Show button cluster Send Button+ Remind Later Cluster+Compulsory feedback
            toStoreLL.setVisibility(View.GONE);

            remind1ButtonTV.setVisibility(View.GONE);
            sendOnlyButtonTV.setVisibility(View.GONE);
            rateStoreButtonTV.setVisibility(View.GONE);

            onlyFeedbackLL.setVisibility(View.VISIBLE);
            remind2ButtonTV.setVisibility(View.VISIBLE);
            sendButtonTV.setVisibility(View.VISIBLE);
            sendButtonTV.setEnabled(false); //Enable as soon as feedback has been entered

            //Feedback is compulsory
        } else {                   //Thumbs up (At least 4 Stars)
            //Show response and desired feedback strategy
            responseTV.setText(resources.getString(R.string.rating_pos_response));
            storeOrFeedbackTV.setText(resources.getString(R.string.rating_Q_PlayStore));

            //Show button cluster Send Button + Send and Store
            toStoreLL.setVisibility(View.VISIBLE);

            remind1ButtonTV.setVisibility(View.VISIBLE);
            sendOnlyButtonTV.setVisibility(View.VISIBLE);
            rateStoreButtonTV.setVisibility(View.VISIBLE);

            sendOnlyButtonTV.setEnabled(false); //Enable as soon as feedback has been entered

            onlyFeedbackLL.setVisibility(View.GONE);
            remind2ButtonTV.setVisibility(View.GONE);
            sendButtonTV.setVisibility(View.GONE);

            //Feedback is optional
        }

        //Button Action, close dialog and send the star rating
        View.OnClickListener remindClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // A snooze here still uploads the star value without text, but only if a star
                // value was picked.
                if (rating > 0)
                FeedbackUploader.sendFeedbackOrRating(context, null, rating, "", false);
            }
        };

        remind1ButtonTV.setOnClickListener(remindClickListener);
        remind2ButtonTV.setOnClickListener(remindClickListener);

        //BUTTON: Yes + Store (exit dialog and open the store)
        rateStoreButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entryText = feedbackET.getText().toString().trim();
                // With no text, the dialog is dismissed and only the rating is sent; with text, it
                // is hidden and passed on, so the uploader can work with it.
                if (entryText.equals("") || entryText.isEmpty()) {
                    dialog.dismiss();
                    FeedbackUploader.sendFeedbackOrRating(context, null, rating, "", true);
                } else {
                    dialog.hide();
                    FeedbackUploader.sendFeedbackOrRating(context, dialog, rating, entryText, true);
                }

                //Remember since user has been back to store then it is not necessary to reevaluate the dialog again
                prefsEditor.putString("RateStatus_Key", "Store_Rated");
                prefsEditor.apply();

                // open the Play Store
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                // Restricted to the Play Store package; if that app is missing, startActivity
                // finds no handler for the intent.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            }
        });

        //BUTTON: Send (hide the dialog and send the feedback)
        View.OnClickListener sendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden even when the text is empty, and then nothing is sent.
                dialog.hide();
                String entryText = feedbackET.getText().toString().trim();
                if (!entryText.equals("") && !entryText.isEmpty())
                    FeedbackUploader.sendFeedbackOrRating(context, dialog, rating, entryText, false);
            }
        };

        sendOnlyButtonTV.setOnClickListener(sendClickListener);
        sendButtonTV.setOnClickListener(sendClickListener);

        //Set the number of possible character available and current selected
        final int TEXT_MAX_WRITABLE_CHARACTERS = 500;
        final int TEXT_MAX_DISPLAY_CHARACTERS_OFFSET = 0;

        String txtDisplayedChar = "" + TEXT_MAX_DISPLAY_CHARACTERS_OFFSET + "/" + TEXT_MAX_WRITABLE_CHARACTERS;
        numberCharTV.setText(txtDisplayedChar);

        // Reset for each dialog because the flag is static and could still be set from an earlier
        // one.
        hasFeedback = false;

        //Evaluate feedback text continuously, enable the send buttons while the feedback textbox has any text,
        //the variable hasFeedback makes sure the buttons are only updated when the feedback state changes
        feedbackET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String entryText = feedbackET.getText().toString().trim();

                if ((entryText.isEmpty() || entryText.equals(""))) {
                    if (hasFeedback) {
                        hasFeedback = false;

                        if (sendButtonTV.getVisibility() == View.VISIBLE)
                            sendButtonTV.setEnabled(hasFeedback);

                        if (sendOnlyButtonTV.getVisibility() == View.VISIBLE)
                            sendOnlyButtonTV.setEnabled(hasFeedback);

                        if (rateStoreButtonTV.getVisibility() == View.VISIBLE)
                            rateStoreButtonTV.setText(resources.getString(R.string.rating_yes));
                    }
                } else if (!hasFeedback) {
                    hasFeedback = true;

                    if (sendButtonTV.getVisibility() == View.VISIBLE)
                        sendButtonTV.setEnabled(hasFeedback);

                    if (sendOnlyButtonTV.getVisibility() == View.VISIBLE)
                        sendOnlyButtonTV.setEnabled(hasFeedback);

                    if (rateStoreButtonTV.getVisibility() == View.VISIBLE)
                        rateStoreButtonTV.setText(resources.getString(R.string.rating_yes_and_feedback));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String entryText = feedbackET.getText().toString().trim();

                if ((entryText.isEmpty() || entryText.equals(""))) {
                    if (hasFeedback) {
                        hasFeedback = false;

                        if (sendButtonTV.getVisibility() == View.VISIBLE)
                            sendButtonTV.setEnabled(hasFeedback);

                        if (sendOnlyButtonTV.getVisibility() == View.VISIBLE)
                            sendOnlyButtonTV.setEnabled(hasFeedback);

                        if (rateStoreButtonTV.getVisibility() == View.VISIBLE)
                            rateStoreButtonTV.setText(resources.getString(R.string.rating_yes));
                    }
                } else if (!hasFeedback) {
                    hasFeedback = true;

                    if (sendButtonTV.getVisibility() == View.VISIBLE)
                        sendButtonTV.setEnabled(hasFeedback);

                    if (sendOnlyButtonTV.getVisibility() == View.VISIBLE)
                        sendOnlyButtonTV.setEnabled(hasFeedback);

                    if (rateStoreButtonTV.getVisibility() == View.VISIBLE)
                        rateStoreButtonTV.setText(resources.getString(R.string.rating_yes_and_feedback));
                }

                // The counter shows the trimmed length, so spaces at the start or end are typed
                // but not counted.
                String txtDisplayedChar = "" + (entryText.length() + TEXT_MAX_DISPLAY_CHARACTERS_OFFSET) + "/" + TEXT_MAX_WRITABLE_CHARACTERS;
                numberCharTV.setText(txtDisplayedChar);

                // The counter turns red only at exactly 500 trimmed characters; the length filter
                // below keeps the raw text from going past 500.
                if (entryText.length() == TEXT_MAX_WRITABLE_CHARACTERS)
                    numberCharTV.setTextColor(resources.getColor(R.color.transparent_red, context.getTheme()));
                else
                    numberCharTV.setTextColor(resources.getColor(R.color.textcolor_grey_10dark, context.getTheme()));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        //Prevent the user to write beyond the allowed limit
        feedbackET.setFilters(new InputFilter[]{
                new InputFilter() {
                    // Returning null accepts the input unchanged, so only the length filter limits
                    // the text.
                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart,
                                               int dend) {
                        return null;
                    }
                },
                new InputFilter.LengthFilter(TEXT_MAX_WRITABLE_CHARACTERS)
        });

        dialog.show();
    }
}
