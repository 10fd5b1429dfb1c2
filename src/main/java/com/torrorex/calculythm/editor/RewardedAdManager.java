/*
 * Decides which locked features a calculation needs (conversions, exchange rates, pinned
 * calculations and pinned variables), then lets it through, spends collected credits, or offers
 * rewarded ads that unlock them for a number of minutes. startFeatureFlow is the entry point: it
 * stores the activity, source screen and CalculatorSettings in fields, charges free-tier quotas
 * held in MainActivity, and builds the feature list that showFeatureSelectionDialog displays.
 * Tapping an ad button records adsRemaining, adMinutes and adSlot; rewardCallback reads them when
 * the ad closes and hands over to resumeAfterReward, which either unlocks through
 * calculateOrRequestAd or reports Resume_Key, while showAdSuccessDialog loads and shows each
 * further ad. Every outcome is sent through the SettingsCallback from setEventRouter, chosen by
 * the source screen's name, so the router must be set before any flow starts.
 */
package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.SettingsCallback;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class RewardedAdManager {
    /**
     * Activity used by the dialogs, the ad loaders and analytics; startFeatureFlow and
     * showAdSuccessDialog replace it, and RetryRunnable and ShowAdRunnable read it from here.
     */
    FragmentActivity activity;
    /**
     * Name of the calling screen. Each router switch matches it against four names, and a value
     * outside them reaches no callback.
     */
    String sourceScreen;
    /**
     * Reward saved by onUserEarnedReward and passed to resumeAfterReward when the ad closes; it is
     * null if the ad closed without a reward.
     */
    private com.google.android.gms.ads.rewarded.RewardItem rewardedAd;
    private SettingsCallback eventRouter;
    /**
     * Set by startFeatureFlow when a found calculation's access period has passed; it picks which
     * locked message the selection dialog shows.
     */
    private boolean calcExpired;
    /**
     * Same as calcExpired, for a found variable and the variables access period.
     */
    private boolean varExpired;
    /**
     * True while the ad success dialog is open. Its cancel button clears it, and
     * SubsequentAdCallback shows a loaded ad only while it is still true.
     */
    boolean adShowing;
    /**
     * Taken from the tapped ad button: ads still to watch (1 to 3), access minutes from remote
     * config, and the slot number, which resumeAfterReward also uses as the credit cost.
     */
    int adsRemaining, adMinutes, adSlot;
    /**
     * One callback for every ad shown here, whether from the selection dialog or from
     * ShowAdRunnable, so all ads feed the same counters.
     */
    final com.google.android.gms.ads.rewarded.RewardedAdCallback rewardCallback = new com.google.android.gms.ads.rewarded.RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            // The saved reward is passed first and then cleared, so a later close without a reward
            // sees null and adds no credits.
            resumeAfterReward(rewardedAd);
            rewardedAd = null;
        }

        @Override
        public void onRewardedAdFailedToShow(com.google.android.gms.ads.AdError loadAdError) {
            super.onRewardedAdFailedToShow(loadAdError);

            // Only error code 2 opens the warning; other codes show nothing here.
            if ((loadAdError.getCode() == 2)) {
                Dialog dialog = new Dialog(activity);
                Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.popup_warning_network);
                dialog.setCanceledOnTouchOutside(false);
                Resources resources = activity.getResources();
                ((TextView) dialog.findViewById(R.id.messageMainTV)).setText(resources.getString(R.string.network_error_mess_video_ads));
                ((TextView) dialog.findViewById(R.id.offlineButtonTV)).setEnabled(true);
                dialog.findViewById(R.id.offlineButtonTV).setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                         dialog.dismiss();
                     }
                 }
                );

                dialog.findViewById(R.id.tryAgainButtonTV).setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     dialog.dismiss();
                 }
             });
                dialog.show();
            }
        }

        @Override
        public void onRewardedAdOpened() {
        }

        @Override
        public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardedAd) {
            // One fewer ad to watch; resumeAfterReward treats 0 as having watched every requested
            // ad.
            adsRemaining--;
            RewardedAdManager.this.rewardedAd = rewardedAd;
        }
    };
    /**
     * Flags that record which groups are unlocked; replaced by startFeatureFlow and
     * showAdSuccessDialog, and passed back to the screens with each event.
     */
    CalculatorSettings unlockState = new CalculatorSettings();

    /**
     * Sets ConfirmClear to true unless the variables period has passed and a pinned id appears in
     * the comma-wrapped blacklist. Example: blacklist ",7,8," with pinned ids [3, 8] sets it
     * false. The method returns true in every case.
     */
    private boolean checkVariableBlacklist(long currentTimeMillis, ArrayList<Integer> pinnedVarIds, String blacklistVarIds) {
        // Starts from true, so a running period or no match leaves variables allowed.
        unlockState.setConfirmClear(true);

        if (currentTimeMillis > MainActivity.getExpiryVars()) { // check the user can still add variables to his history
            for (int i = 0; i < pinnedVarIds.size(); i++) {
                if (blacklistVarIds.contains("," + pinnedVarIds.get(i) + ",")) {
                    unlockState.setConfirmClear(false);
                    // Setting i to the size ends the loop at the first match.
                    i = pinnedVarIds.size();
                }
            }
        }
        return true;
    }

    /**
     * Wrapping the id in commas matches only whole entries: 7 matches ",7,8," but not ",17,". It
     * only counts once the variables period has passed.
     */
    public static boolean isVariableBlocked(long currentTimeMillis, int variableIdInt, String blacklistVarIds) {
        return (currentTimeMillis > MainActivity.getExpiryVars()) && (blacklistVarIds.contains("," + variableIdInt + ","));
    }

    private void resumeAfterReward(com.google.android.gms.ads.rewarded.RewardItem ad) {

        // Credits come only from ads whose getType() is "Creds". The amount is divided by 10 with
        // integer division, so 25 gives 2 credits and 9 gives none.
        if (ad != null && ad.getType().equals("Creds")) {
            int credsEarned = ad.getAmount();
            if (credsEarned > 0)
                MainActivity.setCollected(MainActivity.getCollected() + credsEarned / 10);
        }

        if ((adsRemaining == 0) && (MainActivity.getCollected() > 0)) // all requested ads were watched and credits were collected
            calculateOrRequestAd(adMinutes, adSlot, false);
        else {
            // Reached when ads remain or no credit is on hand; Resume_Key carries the current
            // adsRemaining back to the screen that started the flow.
            switch (sourceScreen) {
                case "MainActivity":
                    eventRouter.onSettingsExported("Resume_Key", unlockState, adsRemaining, adMinutes, adSlot, 0, false);
                    break;
                case "Fragment_Calculator":
                    eventRouter.onSettingsApplied("Resume_Key", unlockState, adsRemaining, adMinutes, adSlot, 0, false);
                    break;
                case "Fragment_Converter":
                    eventRouter.onSettingsImported("Resume_Key", unlockState, adsRemaining, adMinutes, adSlot, 0, false);
                    break;
                case "Fragment_ExchRates":
                    eventRouter.onSettingsReset("Resume_Key", unlockState, adsRemaining, adMinutes, adSlot, 0, false);
                    break;
            }
        }
    }

    /**
     * Builds the selection dialog for featureList, the tag string built by startFeatureFlow.
     * adAccessParams is the pair {next free refresh, start of the current period} from
     * getAdAccessWindow, and adsRequired holds the access minutes for the 1-, 2- and 3-ad buttons.
     * RetryRunnable calls it again with the same arguments after a network failure.
     */
    final void showFeatureSelectionDialog(CalculatorSettings unlockState, String featureList, long[] adAccessParams, int[] adsRequired) {
        Resources resources = activity.getResources();
        TextView watchAd1, watchAd2, watchAd3, cancelButton;
        long currentTimeMillis = System.currentTimeMillis();
        Dialog dialog = new Dialog(activity);
        // Clearing the dim flag and using a transparent background leave only the layout drawn
        // over the screen; the other dialogs here use the same setup.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_select_features);
        dialog.setCanceledOnTouchOutside(false);
        Bundle eventParameters = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        TextView infoRefresh = dialog.findViewById(R.id.infoRefreshTV);
        TextView infoGeneral = dialog.findViewById(R.id.infoGeneralTV);
        TextView getAccessTitle = dialog.findViewById(R.id.getAccessTV);
        LinearLayout loadingLayout = dialog.findViewById(R.id.loadingProgressLL);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        TextView loadingMessage = dialog.findViewById(R.id.loadingTV);
        TextView labelConv = dialog.findViewById(R.id.convLabelTV);
        TextView labelExch = dialog.findViewById(R.id.exchLabelTV);
        TextView labelCalc = dialog.findViewById(R.id.calcLabelTV);
        TextView labelVar = dialog.findViewById(R.id.varLabelTV);
        TextView messageConv = dialog.findViewById(R.id.convRequestTV);
        TextView messageExch = dialog.findViewById(R.id.exchRequestTV);
        TextView messageCalcs = dialog.findViewById(R.id.calcMessageTV);
        TextView messageVars = dialog.findViewById(R.id.varMessageTV);
        TextView statusConv = dialog.findViewById(R.id.convLeftTV);
        TextView statusExch = dialog.findViewById(R.id.exchLeftTV);
        View line1stShadow = dialog.findViewById(R.id.dividerStartView);
        View line1stConv = dialog.findViewById(R.id.dividerConvExchView);
        View line1stExch = dialog.findViewById(R.id.dividerExchCalcView);
        View line1stCalc = dialog.findViewById(R.id.dividerCalcVarView);
        View line1stVar = dialog.findViewById(R.id.dividerEndView);

        watchAd1 = dialog.findViewById(R.id.watchAd1TV);
        watchAd2 = dialog.findViewById(R.id.watchAd2TV);
        watchAd3 = dialog.findViewById(R.id.watchAd3TV);
        // The buttons stay disabled until the loader reports back through onRewardedAdLoaded, so
        // an ad can't be requested before one is loaded.
        watchAd1.setEnabled(false);
        watchAd2.setEnabled(false);
        watchAd3.setEnabled(false);

        String unlockAllCredConv = "YOUR_CONVERSION_AD_UNIT_ID";
        String unlockAllCredExch = "YOUR_EXCHANGE_AD_UNIT_ID";
        // Exchange-rate features use their own ad unit; any list without "#ExchRate_" uses the
        // conversion unit.
        String adUnit = featureList.contains("#ExchRate_") ? unlockAllCredExch : unlockAllCredConv;
        com.google.android.gms.ads.rewarded.RewardedAd rewardedAdLoader = new com.google.android.gms.ads.rewarded.RewardedAd(activity, adUnit);
        com.google.android.gms.ads.rewarded.RewardedAdLoadCallback adLoadCallback = new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {

             @Override
             public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                 super.onRewardedAdFailedToLoad(loadAdError);

                 // A network failure offers a retry under Initial_Key, which rebuilds this dialog
                 // from the same arguments. Other load errors leave the loading views showing and
                 // the buttons disabled.
                 if ((loadAdError.getCode() == 2)) {
                     showNetworkErrorDialog("Initial_Key", unlockState, featureList, adAccessParams, adsRequired);
                 }
             }

             @Override
             public void onRewardedAdLoaded() {
                 super.onRewardedAdLoaded();

                 // The loading views are hidden only once an ad is ready.
                 progressBar.setVisibility(View.GONE);
                 loadingMessage.setVisibility(View.GONE);
                 loadingLayout.setVisibility(View.GONE);

                 // Only visible buttons are enabled, so a button hidden for a value of -1 stays
                 // off.
                 if (watchAd1.getVisibility() == View.VISIBLE)
                     watchAd1.setEnabled(true);
                 if (watchAd2.getVisibility() == View.VISIBLE)
                     watchAd2.setEnabled(true);
                 if (watchAd3.getVisibility() == View.VISIBLE)
                     watchAd3.setEnabled(true);
             }
         };

        // Loading starts before the dialog text is filled in. The button checks in
        // onRewardedAdLoaded read the visibility set below, which is in place because
        // dialog.show() runs in this same call.
        rewardedAdLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build(), adLoadCallback);
        SimpleDateFormat inputFormat;
        String ampm12h;
        String unlockCalcString, unlockVarString;
        boolean is24Hour24Hour = DateFormat.is24HourFormat(activity);
        int remainder;

        if (is24Hour24Hour)
            inputFormat = new SimpleDateFormat("HH:mm");
        else { // 12 hours + AM|PM
            // The AM/PM strings are fixed to "AM" and "PM" whatever the locale, while the other
            // symbols follow the default locale.
            inputFormat = new SimpleDateFormat("h:mm a");
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"AM", "PM"});
            inputFormat.setDateFormatSymbols(symbols);
        }

        // the refresh info is hidden once both conversions and exchange rates are unlocked
        if (!unlockState.getGroupDigits() || !unlockState.getHapticFeedback()) {
             // adAccessParams[0] is the next free refresh. It is shown in the device's zone, e.g.
             // "18:00h" in 24-hour mode or "6:00 PM" otherwise.
             long freeTierTimeMillis = adAccessParams[0];
             Calendar freeConvUnlock = new GregorianCalendar(Locale.getDefault());
             freeConvUnlock.setTimeInMillis(freeTierTimeMillis);
             String expiration = inputFormat.format(freeConvUnlock.getTime());
             ampm12h = is24Hour24Hour ? expiration + "h" : expiration;
             infoRefresh.setText(resources.getString(R.string.receive_next_free_conv, ampm12h));
             // The general text is filled in but starts hidden; tapping the refresh line toggles
             // it.
             infoGeneral.setText(resources.getQuantityString(R.plurals.info_free_conv_only, MainActivity.getFreeTierConv(), MainActivity.getFreeTierFrequencyDay(), MainActivity.getFreeTierConv()));
             infoGeneral.setVisibility(View.GONE);
        }
        else {
            infoRefresh.setVisibility(View.GONE);
            infoGeneral.setVisibility(View.GONE);
        }

        infoRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (infoGeneral.getVisibility() == View.VISIBLE)
                    infoGeneral.setVisibility(View.GONE);
                else
                    infoGeneral.setVisibility(View.VISIBLE);
            }
        });

        // DecimalPlaces holds the requested conversion count. updateConversionAccess sets it to 0
        // when the quota covered the request, which hides this row.
        if (unlockState.getDecimalPlaces() > 0) {
            int remainingConv = MainActivity.getConvLeft();
            int requiredConv = unlockState.getDecimalPlaces();
            // Above 1000 means the 999999 that unlockCalculation sets for a timed unlock, so the
            // row shows when the unlock ends instead of a quota.
            if (remainingConv > 1000) {
                statusConv.setVisibility(View.GONE);
                String expiryConv = inputFormat.format(MainActivity.getExpiryConv());
                ampm12h = is24Hour24Hour ? expiryConv + "h" : expiryConv;
                messageConv.setText(resources.getString(R.string.access_unlocked, ampm12h));
                messageConv.setTextColor(resources.getColor(R.color.textColor_green, activity.getTheme()));
            } else {
                messageConv.setText(resources.getQuantityString(R.plurals.includes_limited_conv, requiredConv, requiredConv));
                statusConv.setText(resources.getQuantityString(R.plurals.free_conv_left, remainingConv, remainingConv));
                // Red when the quota can't cover the request, e.g. 2 left for 3 requested.
                if (remainingConv - requiredConv < 0) {
                    statusConv.setTextColor(resources.getColor(R.color.textColor_red, activity.getTheme()));
                }
            }
        } else {
            labelConv.setVisibility(View.GONE);
            messageConv.setVisibility(View.GONE);
            statusConv.setVisibility(View.GONE);
            line1stConv.setVisibility(View.GONE);
        }

        // Same layout as conversions, driven by RoundingMode and the exchange quota.
        if (unlockState.getRoundingMode() > 0) {
            int remainingExch = MainActivity.getExchLeft();
            int requiredExch = unlockState.getRoundingMode();
            if (remainingExch > 1000) {
                statusExch.setVisibility(View.GONE);
                String expiryExch = inputFormat.format(MainActivity.getExpiryExch());
                ampm12h = is24Hour24Hour ? expiryExch + "h" : expiryExch;
                messageExch.setText(resources.getString(R.string.access_unlocked, ampm12h));
                messageExch.setTextColor(resources.getColor(R.color.textColor_green, activity.getTheme()));
            } else {
                messageExch.setText(resources.getQuantityString(R.plurals.includes_limited_conv, requiredExch, requiredExch));
                statusExch.setText(resources.getQuantityString(R.plurals.free_conv_left, remainingExch, remainingExch));
                if (remainingExch - requiredExch < 0) {
                    statusExch.setTextColor(resources.getColor(R.color.textColor_red, activity.getTheme()));
                }
            }
        } else {
            labelExch.setVisibility(View.GONE);
            messageExch.setVisibility(View.GONE);
            statusExch.setVisibility(View.GONE);
            line1stExch.setVisibility(View.GONE);
        }

        // KeepHistory false means calculations are locked; calcExpired chooses between the two
        // locked messages.
        if (!unlockState.getKeepHistory()) {
            if (calcExpired)
                messageCalcs.setText(resources.getString(R.string.inserted_locked_calc));
            else
                messageCalcs.setText(resources.getString(R.string.includes_locked_refs));
            messageCalcs.setTextColor(resources.getColor(R.color.textColor_red, activity.getTheme()));
        } else {
            // When calculations pass and their paid period is still running, the row shows when it
            // ends; otherwise the row is hidden.
            if (MainActivity.getExpiryCalcs() > currentTimeMillis) {
                String expiryCalcs = inputFormat.format(MainActivity.getExpiryCalcs());
                unlockCalcString = is24Hour24Hour ? expiryCalcs + "h" : expiryCalcs;
                messageCalcs.setText(resources.getString(R.string.access_unlocked, unlockCalcString));
                messageCalcs.setTextColor(resources.getColor(R.color.textColor_green, activity.getTheme()));
            } else {
                labelCalc.setVisibility(View.GONE);
                messageCalcs.setVisibility(View.GONE);
                line1stCalc.setVisibility(View.GONE);
            }
        }

        // Same rules as calculations, driven by ConfirmClear, varExpired and the variables expiry.
        if (!unlockState.getConfirmClear()) {
            if (varExpired)
                messageVars.setText(resources.getString(R.string.inserted_locked_var));
            else
                messageVars.setText(resources.getString(R.string.includes_locked_refs));
            messageVars.setTextColor(resources.getColor(R.color.textColor_red, activity.getTheme()));
        } else {
            if (MainActivity.getExpiryVars() > currentTimeMillis) { // was unlocked and hasn't expired
                String expiryVars = inputFormat.format(MainActivity.getExpiryVars());
                unlockVarString = is24Hour24Hour ? expiryVars + "h" : expiryVars;
                messageVars.setText(resources.getString(R.string.access_unlocked, unlockVarString));
                messageVars.setTextColor(resources.getColor(R.color.textColor_green, activity.getTheme()));
            } else {
                labelVar.setVisibility(View.GONE);
                messageVars.setVisibility(View.GONE);
            }
        }

        // The title is matched on the whole tag string, in the order startFeatureFlow appends
        // tags. A list with all four tags falls to the full-unlock title, and an empty list keeps
        // the layout's own title.
        switch (featureList) {
            case "#ExchRate_":
                getAccessTitle.setText(resources.getString(R.string.get_unl1_exch));
                break;
            case "#Conversion_":
                getAccessTitle.setText(resources.getString(R.string.get_unl1_conv));
                break;
            case "#SUBROUTINE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl1_calc));
                break;
            case "#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl1_var));
                break;
            case "#Conversion_#ExchRate_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_conv_exch));
                break;
            case "#Conversion_#SUBROUTINE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_conv_calc));
                break;
            case "#Conversion_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_conv_var));
                break;
            case "#ExchRate_#SUBROUTINE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_exch_calc));
                break;
            case "#ExchRate_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_exch_var));
                break;
            case "#SUBROUTINE_INCLUDED_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl2_calc_var));
                break;
            case "#Conversion_#ExchRate_#SUBROUTINE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl3_conv_exch_calc));
                break;
            case "#Conversion_#ExchRate_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl3_conv_exch_var));
                break;
            case "#Conversion_#SUBROUTINE_INCLUDED_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl3_conv_calc_var));
                break;
            case "#ExchRate_#SUBROUTINE_INCLUDED_#VARIABLE_INCLUDED_":
                getAccessTitle.setText(resources.getString(R.string.get_unl3_exch_calc_var));
                break;
            case "": // no features
                break;
            default:
                getAccessTitle.setText(resources.getString(R.string.get_unl_full));
        }

        // For each button, -1 hides it and 0 offers access for this calculation only. Values below
        // 60 are shown as minutes, and 60 or more as whole hours rounded down, so 90 gives 1 hour
        // and 150 gives 2.
        if (adsRequired[0] == -1)
            watchAd1.setVisibility(View.GONE);
        else {
            if (adsRequired[0] == 0)
                watchAd1.setText(resources.getString(R.string.access_current_calc));
            else {
                if (adsRequired[0] < 60)
                    remainder = adsRequired[0];
                else {
                    remainder = (int) (adsRequired[0] / 60.0);
                }

                String timeNr = resources.getQuantityString(adsRequired[0] < 60 ? R.plurals.access_minutes : R.plurals.access_hours, remainder, remainder);
                watchAd1.setText(resources.getString(R.string.access_1_ad, timeNr));
            }
        }

        // Same rules for the two-ad button, using adsRequired[1].
        if (adsRequired[1] == -1)
            watchAd2.setVisibility(View.GONE);
        else {
            if (adsRequired[1] == 0)
                watchAd2.setText(resources.getString(R.string.access_current_calc));
            else {
                if (adsRequired[1] < 60)
                    remainder = adsRequired[1];
                else {
                    remainder = (int) (adsRequired[1] / 60.0);
                }
                String timeNr = resources.getQuantityString(adsRequired[1] < 60 ? R.plurals.access_minutes : R.plurals.access_hours, remainder, remainder);
                watchAd2.setText(resources.getString(R.string.access_2_ads, timeNr));
            }
        }

        // Same rules for the three-ad button, using adsRequired[2].
        if (adsRequired[2] == -1)
            watchAd3.setVisibility(View.GONE);
        else {
            if (adsRequired[2] == 0)
                watchAd3.setText(resources.getString(R.string.access_current_calc));
            else {
                if (adsRequired[2] < 60)
                    remainder = adsRequired[2];
                else {
                    remainder = (int) (adsRequired[2] / 60.0);
                }
                String timeNr = resources.getQuantityString(adsRequired[2] < 60 ? R.plurals.access_minutes : R.plurals.access_hours, remainder, remainder);
                watchAd3.setText(resources.getString(R.string.access_3_ads, timeNr));
            }
        }

        // Records the ad count, minutes and slot of the tapped button before showing the ad.
        // rewardCallback later reads these fields. The ad is shown only if the loader's isLoaded()
        // returns true.
        View.OnClickListener adsClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the ad, so a failure to show leaves no selection dialog
                // open.
                dialog.dismiss();
                if (v.getId() == R.id.watchAd1TV) {
                    adsRemaining = 1;
                    adMinutes = adsRequired[0];
                    adSlot = 1;
                } else if (v.getId() == R.id.watchAd2TV) {
                    adsRemaining = 2;
                    adMinutes = adsRequired[1];
                    adSlot = 2;
                } else {
                    adsRemaining = 3;
                    adMinutes = adsRequired[2];
                    adSlot = 3;
                }

                if (rewardedAdLoader.isLoaded())
                    rewardedAdLoader.show(activity, rewardCallback);
                // The event records the slot even when no ad was loaded to show.
                eventParameters.putString("view_ad", "Ads viewed: " + adSlot);
                firebaseAnalytics.logEvent("select_features", eventParameters);
            }
        };
        watchAd1.setOnClickListener(adsClickListener);
        watchAd2.setOnClickListener(adsClickListener);
        watchAd3.setOnClickListener(adsClickListener);

        TextView subscribe = dialog.findViewById(R.id.subscriptionTV);
        subscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.hide();
            }
        });
        subscribe.setVisibility(View.GONE);

        // Cancel logs the choice under the same event name as the ad buttons and reports
        // Cancel_Key with null settings and -1 minutes.
        cancelButton = dialog.findViewById(R.id.cancelButtonTV);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                eventParameters.putString("view_ad", "Cancelled, no ads viewed");
                firebaseAnalytics.logEvent("select_features", eventParameters);
                dialog.dismiss();
                switch (sourceScreen) {
                    case "MainActivity":
                        eventRouter.onSettingsExported("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_Calculator":
                        eventRouter.onSettingsApplied("Cancel_Key", null, 0, -1, 0,0, false);
                        break;
                    case "Fragment_Converter":
                        eventRouter.onSettingsImported("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_ExchRates":
                        eventRouter.onSettingsReset("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                }
            }
        });

        dialog.show();

    }

    /**
     * Blacklists every formula after the first getFreeTierCalcs() entries and stores their ids
     * in prefs. For example, with a free tier of 2 and ids 5,6,7,8, it stores
     * ",7,8,". When nothing is blacklisted it stores "", which startFeatureFlow reads as "skip the
     * check". The write happens in the ViewModel callback, so the value can lag behind the call.
     */
    public static void refreshCalculationBlacklist(FragmentActivity activity) {
        new ViewModelProvider(activity)
            .get(FormulaViewModel.class)
            .fetchAll(new CalculationArrayConsumer() {
                @Override
                public void accept(Formula[] formulas) {

                    StringBuilder calculationIdBuilder = new StringBuilder();
                    calculationIdBuilder.append(",");
                    for (int i = 0; i < formulas.length; i++) {
                        // i > freeTier - 1 is i >= freeTier, so the first freeTier rows, in the
                        // order the ViewModel returns them, stay allowed.
                        if (i > MainActivity.getFreeTierCalcs() - 1)
                            calculationIdBuilder.append(formulas[i].getId()).append(",");
                    }
                    String blacklistIds = calculationIdBuilder.toString();
                    if (!blacklistIds.startsWith(","))
                        blacklistIds = "," + blacklistIds;
                    if (!blacklistIds.endsWith(","))
                        blacklistIds = blacklistIds + ",";
                    while (blacklistIds.contains(",,"))
                        blacklistIds = blacklistIds.replace(",,", ",");
                    // A string of commas only, such as "," when no row is past the free tier,
                    // becomes the empty string.
                    if (blacklistIds.replace(",","").equals(""))
                        blacklistIds = "";
                    // Same prefs file and key that startFeatureFlow reads.
                    SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("Blacklist_Calculations_Key", blacklistIds);
                    editor.apply();
                }
            });
    }

    /**
     * Does the same as refreshCalculationBlacklist, but for variables, keyed by entity id instead
     * of calculation id.
     */
    public static void refreshVariableBlacklist(FragmentActivity activity) {
        new ViewModelProvider(activity)
                .get(HistoryViewModel.class)
                .findAll(new FunctionArrayConsumer() {
                    @Override
                    public void accept(VariableEntity[] variables) {

                        StringBuilder variableIdBuilder = new StringBuilder();
                        variableIdBuilder.append(",");
                        for (int i = 0; i < variables.length; i++) {
                            // Same cut-off as calculations, using the variables free tier.
                            if (i > MainActivity.getFreeTierVars() - 1)
                                variableIdBuilder.append(variables[i].getId()).append(",");
                        }
                        String blacklistIds = variableIdBuilder.toString();
                        if (!blacklistIds.startsWith(","))
                            blacklistIds = "," + blacklistIds;
                        if (!blacklistIds.endsWith(","))
                            blacklistIds = blacklistIds + ",";
                        while (blacklistIds.contains(",,"))
                            blacklistIds = blacklistIds.replace(",,", ",");
                        if (blacklistIds.replace(",","").equals(""))
                            blacklistIds = "";
                        SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // startFeatureFlow reads this key to check pinned variables.
                        editor.putString("Blacklist_Variables_Key", blacklistIds);
                        editor.apply();
                    }
                });
    }

    /**
     * Unlocks every locked group in unlockState, sets each group's expiry to now plus minutes,
     * deducts nrOfCreds credits, and reports Calculate_Key with the number of groups opened. With
     * minutes at 0, the flags pass this one calculation but no expiry or quota changes.
     */
    private void unlockCalculation(int minutes, int nrOfCreds, boolean areCredsInsufficient) {
        FirebaseRemoteConfig fRemoteRoutines = FirebaseRemoteConfig.getInstance();
        // activate() applies the last fetched remote values; combine_calc_var decides whether
        // calculations and variables count as a single option.
        fRemoteRoutines.activate();
        boolean combineSubroutineVariable = fRemoteRoutines.getBoolean("combine_calc_var");
        int unlockAdsOptionsNr = 0;
        long currentTimeMillis = System.currentTimeMillis();
        // Example: minutes 30 at 12:00 gives expiries at 12:30. The UTC calendar only adds to
        // epoch millis, so the zone does not change the result.
        if (minutes > 0) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar rightNow = new GregorianCalendar(timeZone);
            rightNow.setTimeInMillis(currentTimeMillis);
            rightNow.add(Calendar.MINUTE, minutes); // + x mins
            currentTimeMillis = rightNow.getTimeInMillis();
        }

        if (!unlockState.getGroupDigits()) {
            unlockAdsOptionsNr++;
            if (minutes > 0) {
                MainActivity.setExpiryConv(currentTimeMillis);
                // 999999 is above the 1000 threshold that the selection dialog uses to show a
                // group as unlocked rather than as a quota.
                MainActivity.setConvLeft(999999);
            }
            unlockState.setGroupDigits(true);
        }
        
        if (!unlockState.getHapticFeedback()) {
            unlockAdsOptionsNr++;
            if (minutes > 0) {
                MainActivity.setExpiryExch(currentTimeMillis);
                MainActivity.setExchLeft(999999);
            }
            unlockState.setHapticFeedback(true);
        }

        // With combining on, locked calculations and variables together add one option, so having
        // both locked counts 1 instead of 2.
        if (combineSubroutineVariable && (!unlockState.getKeepHistory() || !unlockState.getConfirmClear())) {
            unlockAdsOptionsNr++;
            if (!unlockState.getKeepHistory()) {
                if (minutes>0)
                    MainActivity.setExpiryCalcs(currentTimeMillis);
                unlockState.setKeepHistory(true);
            }
            if (!unlockState.getConfirmClear()) {
                if (minutes>0)
                    MainActivity.setExpiryVars(currentTimeMillis);
                unlockState.setConfirmClear(true);
            }
        }
        else {
            if (!unlockState.getKeepHistory()) {
                unlockAdsOptionsNr++;
                if (minutes > 0)
                    MainActivity.setExpiryCalcs(currentTimeMillis);
                unlockState.setKeepHistory(true);
            }
            if (!unlockState.getConfirmClear()) {
                unlockAdsOptionsNr++;
                if (minutes > 0)
                    MainActivity.setExpiryVars(currentTimeMillis);
                unlockState.setConfirmClear(true);
            }
        }
        // ScientificMode true marks the check as passed, as in startFeatureFlow's all-unlocked
        // branch.
        unlockState.setScientificMode(true);
        unlockState.setDegreeMode(false);
        // Credits never go below zero: 1 credit minus a cost of 2 leaves 0.
        int credsLeft = MainActivity.getCollected() - nrOfCreds;
        MainActivity.setCollected(credsLeft < 0 ? 0 : credsLeft);

        // Calculate_Key carries the minutes, the tapped slot and the count of groups opened back
        // to the calling screen.
        switch (sourceScreen) {
            case "MainActivity":
                eventRouter.onSettingsExported("Calculate_Key", unlockState, 0, minutes, adSlot, unlockAdsOptionsNr, areCredsInsufficient);
                break;
            case "Fragment_Calculator":
                eventRouter.onSettingsApplied("Calculate_Key", unlockState, 0, minutes, adSlot, unlockAdsOptionsNr, areCredsInsufficient);
                break;
            case "Fragment_Converter":
                eventRouter.onSettingsImported("Calculate_Key", unlockState, 0, minutes, adSlot, unlockAdsOptionsNr, areCredsInsufficient);
                break;
            case "Fragment_ExchRates":
                eventRouter.onSettingsReset("Calculate_Key", unlockState, 0, minutes, adSlot, unlockAdsOptionsNr, areCredsInsufficient);
                break;
        }

    }

    /**
     * Shows the network warning. Offline only closes it, while try-again hands tryAgainKey and the
     * arguments to RetryClickListener, which repeats the step after a delay. The selection dialog
     * calls it with Initial_Key, and SubsequentAdCallback calls it with Subsequent_Key.
     */
    final void showNetworkErrorDialog(String tryAgainKey, CalculatorSettings unlockState, String featureList, long[] adAccessParams, int[] adsRequired) {
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warning_network);
        dialog.setCanceledOnTouchOutside(false);
        Resources resources = activity.getResources();
        ((TextView) dialog.findViewById(R.id.messageMainTV)).setText(resources.getString(R.string.network_error_mess_video_ads));
        ((TextView) dialog.findViewById(R.id.offlineButtonTV)).setEnabled(true);
        dialog.findViewById(R.id.offlineButtonTV).setOnClickListener(new View.OnClickListener() {
                                                                         public void onClick(View v) {
                                                                             dialog.dismiss();
                                                                         }
                                                                     }
        );
        dialog.findViewById(R.id.tryAgainButtonTV).setOnClickListener(new RetryClickListener(this, dialog, tryAgainKey, unlockState, featureList, adAccessParams, adsRequired));
        dialog.show();
    }

    /**
     * Splits the UTC day into getFreeTierFrequencyDay() equal periods and returns {start of the
     * next period, start of the current one} in epoch millis. Example with 4 per day: at hour 14
     * it gives {18:00, 12:00} today, and at hour 20 it gives {00:00 tomorrow, 18:00 today}.
     */
    public static long[] getAdAccessWindow(FragmentActivity activity) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar freeConvExpiry = new GregorianCalendar(timeZone);
        freeConvExpiry.setTimeInMillis(System.currentTimeMillis());
        int freeConvUnlockLimit, currentHour, freeConvUnlockHour = -1;

        currentHour = freeConvExpiry.get(Calendar.HOUR_OF_DAY); // 24H
        // Integer division: 5 per day gives 4-hour periods ending at 4, 8, 12, 16 and 20, so from
        // 20:00 on no limit is above the hour, and the error path returns {-1, -1}.
        int expiryHours = 24 / MainActivity.getFreeTierFrequencyDay();

        for (int timeIncrement = 1; timeIncrement < MainActivity.getFreeTierFrequencyDay() + 1; timeIncrement++) {
            freeConvUnlockLimit = timeIncrement * expiryHours;
            if (currentHour < freeConvUnlockLimit) {
                freeConvUnlockHour = freeConvUnlockLimit;
                timeIncrement = MainActivity.getFreeTierFrequencyDay() + 2; // exit for
            }
        }

        boolean unlockCurrentDay = true;
        // Hour 24 can't be set on the calendar, so it becomes hour 0, moved to the next day below.
        if (freeConvUnlockHour == 24) { // next unlock is at midnight
            freeConvUnlockHour = 0;
            unlockCurrentDay = false;
        }

        long unlockAt = -1, lastUnlocked;
        if (freeConvUnlockHour > -1) {
            freeConvExpiry.set(Calendar.HOUR_OF_DAY, freeConvUnlockHour);
            freeConvExpiry.set(Calendar.MINUTE, 0);
            freeConvExpiry.set(Calendar.SECOND, 0);
            freeConvExpiry.set(Calendar.MILLISECOND, 0);
            if (!unlockCurrentDay)
                freeConvExpiry.add(Calendar.DAY_OF_YEAR, 1); // set tomorrow
            unlockAt = freeConvExpiry.getTimeInMillis();
            // Stepping back one period gives the current period's start, e.g. 18:00 minus 6 hours
            // is 12:00.
            freeConvExpiry.add(Calendar.HOUR_OF_DAY, -expiryHours);
            lastUnlocked = freeConvExpiry.getTimeInMillis();
        } else {
            DialogUtils.showError(activity, "error_mess_unknown_error");
            lastUnlocked = -1;
        }
        return new long[]{unlockAt, lastUnlocked};
    }

    /**
     * Unlocks when collected credits cover nrOfCreds. Otherwise it sends Repeat_Key with -1
     * minutes to the source screen and changes nothing.
     */
    private void calculateOrRequestAd(int minutes, int nrOfCreds, boolean areCredsInsufficient) {
        if (MainActivity.getCollected() >= nrOfCreds) {
            unlockCalculation(minutes, nrOfCreds, areCredsInsufficient);
        } else {
            switch (sourceScreen) {
                case "MainActivity":
                    eventRouter.onSettingsExported("Repeat_Key", unlockState, 0, -1, 0, 0, false);
                    break;
                case "Fragment_Calculator":
                    eventRouter.onSettingsApplied("Repeat_Key", unlockState, 0,  -1, 0, 0, false);
                    break;
                case "Fragment_Converter":
                    eventRouter.onSettingsImported("Repeat_Key", unlockState, 0,  -1, 0, 0, false);
                    break;
                case "Fragment_ExchRates":
                    eventRouter.onSettingsReset("Repeat_Key", unlockState, 0,  -1, 0, 0, false);
                    break;
            }
        }
    }

    /**
     * Same rule as checkVariableBlacklist, applied to the KeepHistory flag and the calculations
     * expiry.
     */
    private boolean checkCalculationBlacklist(long currentTimeMillis, ArrayList<Integer> pinnedCalcIds, String blacklistIds) {
        unlockState.setKeepHistory(true);
        if (currentTimeMillis > MainActivity.getExpiryCalcs()) { // check the user can still add calculations to his history
            for (int i = 0; i < pinnedCalcIds.size(); i++) {
                if (blacklistIds.contains("," + pinnedCalcIds.get(i) + ",")) {
                    unlockState.setKeepHistory(false);
                    i = pinnedCalcIds.size();
                }
            }
        }
        return true;
    }

    /**
     * Same whole-entry match as isVariableBlocked, using the calculations expiry.
     */
    public static boolean isCalculationBlocked(long currentTimeMillis, int formulaIdInt, String blacklistIds) {
        return (currentTimeMillis > MainActivity.getExpiryCalcs()) && (blacklistIds.contains("," + formulaIdInt + ","));
    }

    /**
     * Charges nrOfConversions against the conversion quota. While the stored expiry is ahead, it
     * spends from what is left. Once the expiry has passed, it first resets the quota and then
     * spends. Enough quota reduces it, zeroes DecimalPlaces and sets GroupDigits; too little sets
     * GroupDigits false and spends nothing. Example: 5 left and 3 requested leaves 2.
     */
    private boolean updateConversionAccess(long currentTimeMillis, long[] adsExpireAt, int nrOfConversions) {
        long nextConvUnlock = MainActivity.getExpiryConv();
        if (currentTimeMillis < nextConvUnlock) {
            if (MainActivity.getConvLeft() - nrOfConversions < 0)
                unlockState.setGroupDigits(false);
            else {
                MainActivity.setConvLeft(MainActivity.getConvLeft() - nrOfConversions);
                unlockState.setDecimalPlaces(0);
                unlockState.setGroupDigits(true);
            }
        } else {
            long nextFreeUnlock = adsExpireAt[0];
            // An expiry strictly inside the current period, such as a timed unlock that ran out at
            // 14:00 in the 12:00 to 18:00 period, leaves 0. An expiry at or before the period
            // start refills the free tier and moves the expiry to the next refresh.
            if (nextConvUnlock > adsExpireAt[1] && nextConvUnlock < nextFreeUnlock)
                MainActivity.setConvLeft(0);
            else {
                MainActivity.setExpiryConv(nextFreeUnlock);
                MainActivity.setConvLeft(MainActivity.getFreeTierConv());
            }

            if (MainActivity.getConvLeft() - nrOfConversions < 0)
                unlockState.setGroupDigits(false);
            else {
                MainActivity.setConvLeft(MainActivity.getConvLeft() - nrOfConversions);
                unlockState.setDecimalPlaces(0);
                unlockState.setGroupDigits(true);
            }
        }
        return true;
    }

    /**
     * Same rules as updateConversionAccess, on the exchange quota, RoundingMode and
     * HapticFeedback.
     */
    private boolean updateExchangeAccess(long currentTimeMillis, long[] adsExpireAt, int nrOfConversions) {
        long nextExchUnlock = MainActivity.getExpiryExch();

        if (currentTimeMillis < nextExchUnlock) {
            if (MainActivity.getExchLeft() - nrOfConversions < 0)
                unlockState.setHapticFeedback(false);
            else {
                MainActivity.setExchLeft(MainActivity.getExchLeft() - nrOfConversions);
                unlockState.setRoundingMode(0);
                unlockState.setHapticFeedback(true);
            }
        }
        else {
            long nextFreeUnlock = adsExpireAt[0];
            if (nextExchUnlock > adsExpireAt[1] && nextExchUnlock < nextFreeUnlock)
                MainActivity.setExchLeft(0);
            else {
                MainActivity.setExpiryExch(nextFreeUnlock);
                MainActivity.setExchLeft(MainActivity.getFreeTierExch());
            }
            if (MainActivity.getExchLeft() - nrOfConversions < 0)
                unlockState.setHapticFeedback(false);
            else {
                MainActivity.setExchLeft(MainActivity.getExchLeft() - nrOfConversions);
                unlockState.setRoundingMode(0);
                unlockState.setHapticFeedback(true);
            }

        }
        return true;
    }

    /**
     * Every outcome goes through this callback without a null check, so it must be set before any
     * flow runs.
     */
    public void setEventRouter(SettingsCallback callback) {
        eventRouter = callback;
    }

    /**
     * Stores the arguments in the fields that rewardCallback and resumeAfterReward read, shows how
     * many ads remain, and loads the next ad. SubsequentAdCallback shows that ad one second after
     * it loads, and RetryRunnable calls this again with the manager's own fields.
     */
    public void showAdSuccessDialog(FragmentActivity androidActivity, String source, int adsRequired, int adMinutes, int adSlot, CalculatorSettings unlockState) {
        activity = androidActivity;
        sourceScreen = source;
        this.adMinutes = adMinutes;
        this.adSlot = adSlot;
        this.unlockState = unlockState;
        adsRemaining = adsRequired;
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_info_ad_success);
        dialog.setCanceledOnTouchOutside(false);
        TextView remainingAds = dialog.findViewById(R.id.remainingTV);
        TextView cancelButton;
        Resources resources = activity.getResources();
        String adUnitId;
        remainingAds.setText(resources.getQuantityString(R.plurals.ads_remaining, adsRemaining, adsRemaining));
        // Cancel clears this, so an ad that finishes loading after a cancel is not shown.
        adShowing = true;
        cancelButton = dialog.findViewById(R.id.cancelButtonTV);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adShowing = false;
                dialog.dismiss();
                switch (sourceScreen) {
                    case "MainActivity":
                        eventRouter.onSettingsExported("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_Calculator":
                        eventRouter.onSettingsApplied("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_Converter":
                        eventRouter.onSettingsImported("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_ExchRates":
                        eventRouter.onSettingsReset("Cancel_Key", null, 0, -1, 0, 0, false);
                        break;
                }
            }
        });

        adUnitId = "YOUR_RESUME_AD_UNIT_ID";
        com.google.android.gms.ads.rewarded.RewardedAd rewardedAdLoader = new com.google.android.gms.ads.rewarded.RewardedAd(activity, adUnitId);

        SubsequentAdCallback adLoadCallback = new SubsequentAdCallback(this, dialog, rewardedAdLoader);
        rewardedAdLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build(), adLoadCallback);
        dialog.show();
    }

    /**
     * Entry point. Resets the pass flags, charges conversion and exchange requests against their
     * quotas, and checks pinned calculation and variable ids against the stored blacklists. It
     * then reports Calculate_Key when nothing is locked, unlocks with credits when they cover
     * everything, or opens the ad selection dialog.
     */
    public void startFeatureFlow(FragmentActivity activity, String source, CalculatorSettings unlockState, boolean calcFound, boolean varFound) {

        boolean unlockAll;
        FirebaseRemoteConfig fRemoteRoutines = FirebaseRemoteConfig.getInstance();
        fRemoteRoutines.activate();
        boolean combineSubroutineVariable = fRemoteRoutines.getBoolean("combine_calc_var");
        this.unlockState = unlockState;
        this.activity = activity; // set activity for listeners and dialogs to show on the same activity
        // ScientificMode stays false until some path passes the whole check.
        unlockState.setScientificMode(false);
        unlockState.setDegreeMode(false);
        sourceScreen = source; // returns to this screen once the reward listener has completed.
        // Computed once, so the quota updates and the dialog text use the same period.
        long[] freeTierExpiryPeriod = getAdAccessWindow(activity);
        int requestedConv = unlockState.getDecimalPlaces();
        int requestedExch = unlockState.getRoundingMode();

        // The lists are copied into new ArrayLists, so the checks below work on their own copies.
        ArrayList<Integer> pinnedCalcIds = new ArrayList<>(unlockState.getPinnedIds());
        ArrayList<Integer> pinnedVarIds = new ArrayList<>(unlockState.getHiddenIds());
        long currentTimeMillis = System.currentTimeMillis();

        // A request of 0 conversions needs no quota and passes at once.
        if (requestedConv > 0) {
            unlockAll = updateConversionAccess(currentTimeMillis, freeTierExpiryPeriod, requestedConv);
        } else {
            unlockAll = true;
            unlockState.setGroupDigits(true);
        }

        if (requestedExch > 0 && unlockAll) {
            unlockAll = updateExchangeAccess(currentTimeMillis, freeTierExpiryPeriod, requestedExch);
        } else {
            unlockState.setHapticFeedback(true);
            unlockAll = true;
        }

        // "" is both the default and what the refresh methods store when nothing is past the free
        // tier, so either case lets the ids pass.
        if ((pinnedCalcIds.size() > 0 || pinnedVarIds.size() > 0) && unlockAll) {
            SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE);
            String blacklistCalcIds = sharedPrefs.getString("Blacklist_Calculations_Key", "");
            String blacklistVarIds = sharedPrefs.getString("Blacklist_Variables_Key", "");

            if (pinnedCalcIds.size() > 0) {
                if (!blacklistCalcIds.equals("")) { // the most recent blacklisted calculations have been returned by the ViewModel and stored in Prefs
                    unlockAll = checkCalculationBlacklist(currentTimeMillis, pinnedCalcIds, blacklistCalcIds); // check that the calcs are still available
                } else {
                    unlockState.setKeepHistory(true); // skip expired check
                }
            } else { // user has no calculations in his history
                unlockState.setKeepHistory(true);
            }
            if (pinnedVarIds.size() > 0 && unlockAll) {
                if (!blacklistVarIds.equals("")) { // the most recent blacklisted variables have been returned by the ViewModel and stored in Prefs
                    unlockAll = checkVariableBlacklist(currentTimeMillis, pinnedVarIds, blacklistVarIds); // check that the vars are still available
                } else {
                    unlockState.setConfirmClear(true); // skip expired check
                }
            } else { // user has no variables in his history
                unlockState.setConfirmClear(true);
            }
        } else if (unlockAll) {
            unlockState.setKeepHistory(true);
            unlockState.setConfirmClear(true);
        }

        calcExpired = false;
        // When calcFound is set, calculations lock once their period has passed, even if the
        // blacklist check let them through; calcExpired then picks the dialog text.
        if (unlockState.getKeepHistory() && calcFound) {
            if (System.currentTimeMillis() > MainActivity.getExpiryCalcs()) {
                unlockState.setKeepHistory(false);
                calcExpired = true;
            }
        }

        varExpired = false;
        // Same rule for variables, using varFound and the variables expiry.
        if (unlockState.getConfirmClear() && varFound) {
            if (System.currentTimeMillis() > MainActivity.getExpiryVars()) {
                unlockState.setConfirmClear(false);
                varExpired = true;
            }
        }
        if (unlockAll) {
            int itemsToUnlockNr = 0;
            // Builds the feature list passed to showFeatureSelectionDialog. The ad unit there
            // looks for "#ExchRate_" in it.
            StringBuilder subscriptionStringBuilder = new StringBuilder();

            // Tags are appended in this fixed order, which is the order the title switch in
            // showFeatureSelectionDialog expects.
            if (!unlockState.getGroupDigits()) {
                itemsToUnlockNr++;
                subscriptionStringBuilder.append("#Conversion_");
            }
            if (!unlockState.getHapticFeedback()) {
                itemsToUnlockNr++;
                subscriptionStringBuilder.append("#ExchRate_");
            }

            if (combineSubroutineVariable) {
                boolean addedItem = false;
                if (!unlockState.getKeepHistory()) {
                    subscriptionStringBuilder.append("#SUBROUTINE_INCLUDED_");
                    addedItem = true;
                }
                if (!unlockState.getConfirmClear()) {
                    subscriptionStringBuilder.append("#VARIABLE_INCLUDED_");
                    addedItem = true;
                }
                if (addedItem)
                    itemsToUnlockNr++;
            }
            else {
                if (!unlockState.getKeepHistory()) {
                    itemsToUnlockNr++;
                    subscriptionStringBuilder.append("#SUBROUTINE_INCLUDED_");
                }
                if (!unlockState.getConfirmClear()) {
                    itemsToUnlockNr++;
                    subscriptionStringBuilder.append("#VARIABLE_INCLUDED_");
                }
            }

            if (itemsToUnlockNr > 0) { // show purchase dialog
                long adMinutes;
                int[] adsRequired = new int[] {0,0,0};
                // Collected credits lower the ads needed. For example, 3 items with 1 credit gives
                // 2 and the double_item values.
                int requiredAdsNr = itemsToUnlockNr - MainActivity.getCollected();

                switch (requiredAdsNr) {
                    case 1:
                        // The remote values are the access minutes for the 1-, 2- and 3-ad
                        // buttons, cast to int.
                        adsRequired[0] = (int) fRemoteRoutines.getLong("single_item_1ad");
                        adsRequired[1] = (int) fRemoteRoutines.getLong("single_item_2ads");
                        adsRequired[2] = (int) fRemoteRoutines.getLong("single_item_3ads");
                        showFeatureSelectionDialog(unlockState, subscriptionStringBuilder.toString(), freeTierExpiryPeriod, adsRequired);
                        break;
                    case 2:
                        adsRequired[0] = (int) fRemoteRoutines.getLong("double_item_1ad");
                        adsRequired[1] = (int) fRemoteRoutines.getLong("double_item_2ads");
                        adsRequired[2] = (int) fRemoteRoutines.getLong("double_item_3ads");
                        showFeatureSelectionDialog(unlockState, subscriptionStringBuilder.toString(), freeTierExpiryPeriod, adsRequired);
                        break;
                    case 3:
                    case 4:
                        adsRequired[0] = (int) fRemoteRoutines.getLong("multiple_item_1ad");
                        adsRequired[1] = (int) fRemoteRoutines.getLong("multiple_item_2ads");
                        adsRequired[2] = (int) fRemoteRoutines.getLong("multiple_item_3ads");
                        showFeatureSelectionDialog(unlockState, subscriptionStringBuilder.toString(), freeTierExpiryPeriod, adsRequired);
                        break;
                    default: // enough credits collected, unlock with a single credit
                        switch (itemsToUnlockNr) {
                            case 1:
                                adMinutes = fRemoteRoutines.getLong("single_item_1ad");
                                break;
                            case 2:
                                adMinutes = fRemoteRoutines.getLong("double_item_1ad");
                                break;
                            default:
                                adMinutes = fRemoteRoutines.getLong("multiple_item_1ad");
                        }
                        // requiredAdsNr at 0 or below means collected is at least itemsToUnlockNr,
                        // so the one-credit cost is covered.
                        calculateOrRequestAd((int) adMinutes, 1, true);
                }
            } else { // everything is unlocked
                // Nothing is locked, so no ad or credit is involved and -1 minutes is reported.
                unlockState.setScientificMode(true);
                switch (source) {
                    case "MainActivity":
                        eventRouter.onSettingsExported("Calculate_Key", unlockState, 0,  -1, 0, 0, false);
                        break;
                    case "Fragment_Calculator":
                        eventRouter.onSettingsApplied("Calculate_Key",  unlockState, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_Converter":
                        eventRouter.onSettingsImported("Calculate_Key",  unlockState, 0, -1, 0, 0, false);
                        break;
                    case "Fragment_ExchRates":
                        eventRouter.onSettingsReset("Calculate_Key",  unlockState, 0, -1, 0, 0, false);
                        break;
                }
            }
        }
        else { // report the failed assessment
            // Logs the request sizes to analytics before showing the error.
            Bundle eventParameters = new Bundle();
            eventParameters.putInt("conv_requested", requestedConv);
            eventParameters.putInt("exch_requested", requestedExch);
            eventParameters.putInt("nr_calc_ids", pinnedCalcIds.size());
            eventParameters.putInt("nr_var_ids", pinnedVarIds.size());
            FirebaseAnalytics.getInstance(Objects.requireNonNull(this.activity)).logEvent("assess_features", eventParameters);
            DialogUtils.showError(activity, "error_mess_unknown_error_with_report");
        }
    }
}
