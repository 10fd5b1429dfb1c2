/*
 * Hosts the app's screens as fragments in one frame and keeps the app-wide settings, counters and
 * expiry times in static fields that other classes read and write through the static accessors. On
 * a fresh start these values come from two SharedPreferences files, and after a recreation they
 * come from the saved-instance bundle. onPause writes the counters back to preferences, and
 * onSaveInstanceState puts every value into the bundle. Navigation runs through onRecordSaved,
 * which names each back-stack entry after its fragment tag, so onBackPressed and the home icon can
 * read the stack by name. A copy or share request from a fragment is kept as a pending
 * calculation; it may pass through an angle-mode popup or the rewarded-ad flow, is evaluated by
 * CalculationTask, formatted, copied or shared, and then cleared.
 */
package com.torrorex.calculythm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrorex.calculythm.calculation.CalculationParams;
import com.torrorex.calculythm.calculation.CalculationTask;
import com.torrorex.calculythm.calculation.ExpressionParser;
import com.torrorex.calculythm.callbacks.ConversionCallback;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.callbacks.SettingsCallback;
import com.torrorex.calculythm.callbacks.TextCallback;
import com.torrorex.calculythm.callbacks.TransferCallback;
import com.torrorex.calculythm.converter.AboutFragment;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.ExchangeRatesFragment;
import com.torrorex.calculythm.converter.InitialiseFragment;
import com.torrorex.calculythm.converter.SettingsFragment;
import com.torrorex.calculythm.converter.TermsFragment;
import com.torrorex.calculythm.converter.TermsFragment2;
import com.torrorex.calculythm.converter.TutorialFragment;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.torrorex.calculythm.dialogs.MenuController;
import com.torrorex.calculythm.dialogs.RatingPrompt;
import com.torrorex.calculythm.editor.CacheCleaner;
import com.torrorex.calculythm.editor.CalculatorSettings;
import com.torrorex.calculythm.editor.RewardedAdManager;
import com.torrorex.calculythm.editor.ShareHelper;
import com.torrorex.calculythm.editor.TextFormatter;
import com.torrorex.calculythm.exchange.AppInitializer;
import com.torrorex.calculythm.exchange.ConnectionGate;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Besides hosting the screens, the activity is passed as this to RewardedAdManager.setEventRouter
 * and ConnectionGate.checkConnection, and the implemented interfaces route navigation, toolbar
 * flags, exported calculations and connection results back here.
 */
public class MainActivity extends AppCompatActivity
    implements RecordCallback, TransferCallback, SettingsCallback, TextCallback, FragmentManager.OnBackStackChangedListener {

    // shared preferences keys for saving data
    private static final String SHARED_PREFS_SETTINGS_KEY = "SharedPrefs_Settings_Key";
    /**
     * Every key constant below, except the two file names, is also a saved-instance bundle key, so
     * onCreate and onSaveInstanceState must keep using the same names.
     */
    private static final String CALCMODE_KEY = "CalcMode_Key";
    private static final String MAX_HISTORY_KEY = "Max_History_Setting_Key";

    private static final String DISPLAY_SIGNIFICANCE_KEY = "Display_Significance_Key";
    private static final String SCIENTIFIC_LOW_KEY = "Scientific_Low_Key";
    private static final String SCIENTIFIC_HIGH_KEY = "Scientific_High_Key";

    private static final String EXCHANGE_RATE_ROUNDING_KEY = "Exchange_Rate_Rounding_Key";

    private static final String DECIMAL_SEPARATOR_KEY = "Decimal_Separator_Key";
    private static final String KEEP_SCREEN_ON_KEY = "Keep_Screen_On_Key";

    /**
     * Second preferences file: it holds the counters, expiry times, memory string, free-tier
     * limits and terms timestamp. This class only reads the settings file above.
     */
    private static final String SHARED_PREFS_APPLICATION_KEY = "SharedPrefs_Application_Key";
    private static final String MEMORYSTRING_KEY = "Saved_MemoryString_Key";
    private static final String COLLECTED_KEY = "Saved_Collected_Key";
    private static final String CONV_LEFT_KEY = "Conv_Left_Key";
    private static final String EXCH_LEFT_KEY = "Exch_Left_Key";
    private static final String EXPIRY_CONV_KEY = "Expiry_Conv_Key";
    private static final String EXPIRY_EXCH_KEY = "Expiry_Exch_Key";
    private static final String EXPIRY_CALCS_KEY = "Expiry_Calcs_Key";
    private static final String EXPIRY_VARS_KEY = "Expiry_Vars_Key";
    private static final String SUBSCRIBED_KEY = "Subscribed_Key";
    private static final String TERMS_ACCEPTED_KEY = "Terms_Accepted_Key";

    /**
     * Static, so the values outlive one activity instance and are shared with every caller of the
     * accessors. onCreate overwrites them from preferences or from the bundle each time the
     * activity is created.
     */
    private static boolean autoBrackets;
    private static boolean keepScreenOn;
    private static boolean displaySignificance;
    private static boolean decimalSeparator;

    /**
     * Digit count passed to TextFormatter.formatNumber only when the pending calculation includes
     * an exchange rate; otherwise -1 is passed.
     */
    private static int exchangeRateRounding;
    private static int roundCalc;
    private static int scientificLow;
    private static int scientificHigh;
    private static int maxHistory;

    // the active angle mode key: DEG_Key, GRAD_Key or RAD_Key
    public static String calcMode;

    // APPLICATION DATA
    public static String memoryString;

    // FREE TIER LIMITS - set in loadFreeTierLimits
    static int freeTierConv;
    static int freeTierExch;
    static int freeTierCalcs;
    static int freeTierVars;
    static int freeTierFrequencyDay;

    /**
     * Loaded from preferences or the bundle. In the loadPreferences branch with a future
     * Expiry_Test_Key it receives that expiry, a millisecond time compared with
     * System.currentTimeMillis.
     */
    static long subscribed;

    /**
     * Remaining-use counters. When no value is stored they start at the free-tier limits, so
     * loadFreeTierLimits has to run before loadPreferences or the bundle restore, as onCreate
     * does.
     */
    private static int convLeft;
    private static int exchLeft;
    private static int collected;

    /**
     * 0 means the terms have not been accepted: onCreate then shows the initialise screen instead
     * of calling resumeStartup, and a recreated activity re-shows its last screen only when this
     * is above 0.
     */
    private static long termsAccepted;
    private static long expiryConv;
    private static long expiryExch;
    private static long expiryCalcs;
    private static long expiryVars;

    /**
     * adCounter, creditsRequired and accessBonus describe the rewarded-ad state of the pending
     * calculation. They are saved in the bundle, so resumeStartup can reopen the ad success dialog
     * when adCounter is above 0.
     */
    private int adCounter;
    private int creditsRequired;

    /**
     * Holds the action key (copy or share, with or without the calculation) and is passed to
     * runCalculation as its type. An empty string means nothing is pending, which resumeStartup
     * checks.
     */
    private String shareCopy;
    private String calcName;
    private String displayString;
    /**
     * trigo decides whether showCalcModeDialog asks for an angle mode. exchangeRateIncluded is set
     * when onExportRequested gets nb1Para above 0, and it switches on exchange-rate rounding in
     * runCalculation.
     */
    private boolean trigo;
    private boolean exchangeRateIncluded;

    // main views of the activity
    private ImageView homeIcon;
    private ImageView settingsIcon;
    private TextView radDegLabel;

    // fragment manger for the application only
    private FragmentManager fragmentManager;

    /**
     * Copy of the token feed for the pending calculation. onCreate never leaves it null, and
     * runCalculation replaces it with an empty list when done.
     */
    private ArrayList<String> feedArray;
    /**
     * Non-null marks a pending calculation: onSaveInstanceState saves the pending fields only
     * then, and resumeStartup resumes only then.
     */
    private CalculatorSettings calcSpecs;
    /**
     * Set to -1 by the Calculate, Repeat and Cancel paths of onSettingsExported, taken from
     * nb1Para by the Resume path, and set to 0 once runCalculation finishes.
     */
    private int accessBonus;

    /**
     * Static accessors let fragments and helpers read the current values without a reference to
     * the activity. A value is only as fresh as the last load, restore or setter call.
     */
    public static int getFreeTierExch() { return freeTierExch; }
    public static int getFreeTierFrequencyDay() { return freeTierFrequencyDay; }
    public static int getFreeTierVars() { return freeTierVars; }
    public static int getRoundCalc() { return roundCalc; }
    public static int getMaxHistory() { return maxHistory; }
    public static String getMemoryString() { return memoryString; }
    public static int getScientificHigh() { return scientificHigh; }
    public static int getScientificLow() { return scientificLow; }
    public static long getTermsAccepted() { return termsAccepted; }
    public static boolean getAutoBrackets() { return autoBrackets; }

    public static boolean getDecimalSeparator() {
        return decimalSeparator;
    }

    public static boolean getDisplaySignificance() {
        return displaySignificance;
    }

    public static boolean getKeepScreenOn() { return keepScreenOn; }
    public static long getSubscribed() {
        return subscribed;
    }

    public static String getCalcMode() {
        return calcMode;
    }

    public static int getCollected() {
        return collected;
    }

    /**
     * Needs the views and calcMode already set, so onCreate calls it after both of its branches
     * have loaded calcMode; a null calcMode would throw at the first equals.
     */
    private void setupViews() {

        Resources resources = getResources();
        String degText = resources.getString(R.string.settings_DEG_text);
        String gradText = resources.getString(R.string.settings_GRAD_text);
        String radText = resources.getString(R.string.settings_RAD_text);

        // The three label strings are looked up once and captured by the click listener below.
        if (calcMode.equals("DEG_Key"))
            radDegLabel.setText(degText);
        else if (calcMode.equals("GRAD_Key"))
            radDegLabel.setText(gradText);
        else
            radDegLabel.setText(radText);

        // cycles DEG -> GRAD -> RAD -> DEG
        radDegLabel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (calcMode.equals("DEG_Key")) {
                            calcMode = "GRAD_Key";
                            radDegLabel.setText(gradText);
                        } else if (calcMode.equals("GRAD_Key")) {
                            calcMode = "RAD_Key";
                            radDegLabel.setText(radText);
                        } else {
                            // Any mode other than DEG or GRAD, RAD included, moves to DEG. The
                            // change stays in the static field and the bundle; savePreferences
                            // does not write calcMode.
                            calcMode = "DEG_Key";
                            radDegLabel.setText(degText);
                        }
                    }
                }
        );

        homeIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the name of the top back-stack entry, which onRecordSaved sets to
                        // the fragment tag. The stack must therefore hold at least one entry when
                        // the icon is tapped.
                        String type = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        MenuController.setup(MainActivity.this, type);
                    }
                }
        );

        settingsIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The empty argument keeps fromSettings false in onRecordSaved, so neither
                        // the label nor the window flag is reloaded on the way in.
                        onRecordSaved("fragment_Settings_key", "Add_Fragment", "", true);
                    }
                }
        );

    }

    /**
     * The chosen mode is handed to runCalculation only and does not change calcMode. Dismissing
     * the popup by touching outside runs nothing and leaves the pending fields as they are.
     */
    private void showCalcModeDialog(String shareCopy, String calcName, String displayString,
                                           ArrayList<String> feed, boolean trigo) {
        if (trigo) {
            final Dialog dialog = new Dialog(this);
            // Removes the dim behind the popup and gives it a transparent background, so only the
            // layout's own content shows.
            Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.popup_calcmode);
            dialog.setCanceledOnTouchOutside(true);
            final View.OnClickListener listener =
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            String mode;
                            // Only the three buttons get this listener, so anything other than RAD
                            // or GRAD is the DEG button.
                            if (view.getId() == R.id.radButtonTV) mode = "RAD_Key";
                            else if (view.getId() == R.id.gradButtonTV) mode = "GRAD_Key";
                            else mode = "DEG_Key";
                            runCalculation(shareCopy, calcName, displayString, feed, mode);
                        }
                    };
            dialog.findViewById(R.id.radButtonTV).setOnClickListener(listener);
            dialog.findViewById(R.id.gradButtonTV).setOnClickListener(listener);
            dialog.findViewById(R.id.degButtonTV).setOnClickListener(listener);
            dialog.show();
        } else {
            // No popup is shown: DEG_Key is passed as the mode.
            runCalculation(shareCopy, calcName, displayString, feed, "DEG_Key");
        }
    }

    /**
     * Defaults of 2, 2, 10, 10 and 2 apply when nothing is stored. savePreferences writes these
     * limits back, so after the first pause the defaults become stored values.
     */
    private void loadFreeTierLimits() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_APPLICATION_KEY, MODE_PRIVATE);
        freeTierConv = sharedPreferences.getInt("Free_Tier_Conv_Key", 2);
        freeTierExch = sharedPreferences.getInt("Free_Tier_Exch_Key", 2);
        freeTierCalcs = sharedPreferences.getInt("Free_Tier_Calcs_Key", 10);
        freeTierVars = sharedPreferences.getInt("Free_Tier_Vars_Key", 10);
        freeTierFrequencyDay = sharedPreferences.getInt("Free_Tier_Frequency_Day_Key", 2);
    }

    private void loadPreferences() {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_APPLICATION_KEY, MODE_PRIVATE);
        
        // Reads 0 when the key is absent, which onCreate treats as terms not accepted.
        termsAccepted = sharedPreferences.getLong(TERMS_ACCEPTED_KEY, 0);

        memoryString = sharedPreferences.getString(MEMORYSTRING_KEY, "");
        collected = sharedPreferences.getInt(COLLECTED_KEY, 0);

        long now = System.currentTimeMillis();
        long subExpiry = sharedPreferences.getLong("Expiry_Test_Key", 0);

        // The three branches depend on "Expiry_Test_Key": a value already behind now is reset to 0
        // and the stored counters are loaded and saved again; a value still ahead of now
        // overwrites every counter and expiry; 0 falls through to the plain restore below.
        if (subExpiry > 0 && subExpiry < now) {
            // test expiry has passed: clear it, load the stored values and save them
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing the key makes the next load take the plain restore branch.
            editor.putLong("Expiry_Test_Key", 0);
            editor.apply();
            convLeft = sharedPreferences.getInt(CONV_LEFT_KEY, freeTierConv);
            exchLeft = sharedPreferences.getInt(EXCH_LEFT_KEY, freeTierExch);
            // The first element of the array from getAdAccessWindow serves only as the default for
            // the conversion and exchange expiries when none is stored.
            long[] adWindow = RewardedAdManager.getAdAccessWindow(this);
            expiryConv = sharedPreferences.getLong(EXPIRY_CONV_KEY, adWindow[0]);
            expiryExch = sharedPreferences.getLong(EXPIRY_EXCH_KEY, adWindow[0]);
            expiryCalcs = sharedPreferences.getLong(EXPIRY_CALCS_KEY, 0);
            expiryVars = sharedPreferences.getLong(EXPIRY_VARS_KEY, 0);
            subscribed = sharedPreferences.getLong(SUBSCRIBED_KEY, 0);
            // Writes the loaded values straight back, so any default used above becomes a stored
            // value.
            savePreferences();
        } else if (subExpiry > 0 && subExpiry > now) {
            // test expiry still in the future: apply it to all counters and expiry dates
            convLeft = 999999;
            // 999999 is set for both counters in this branch, and the expiry time is copied
            // into all five time fields, subscribed included.
            exchLeft = 999999;
            // Nothing is saved here, but the next savePreferences in onPause writes 999999 and
            // this expiry over the stored counter and expiry keys.
            expiryConv = subExpiry;
            expiryExch = subExpiry;
            expiryCalcs = subExpiry;
            expiryVars = subExpiry;
            subscribed = subExpiry;
        } else {
            // restore stored counts
            convLeft = sharedPreferences.getInt(CONV_LEFT_KEY, freeTierConv);
            exchLeft = sharedPreferences.getInt(EXCH_LEFT_KEY, freeTierExch);
            long[] adWindow = RewardedAdManager.getAdAccessWindow(this);
            expiryConv = sharedPreferences.getLong(EXPIRY_CONV_KEY, adWindow[0]);
            expiryExch = sharedPreferences.getLong(EXPIRY_EXCH_KEY, adWindow[0]);
            expiryCalcs = sharedPreferences.getLong(EXPIRY_CALCS_KEY, 0);
            expiryVars = sharedPreferences.getLong(EXPIRY_VARS_KEY, 0);
            subscribed = sharedPreferences.getLong(SUBSCRIBED_KEY, 0);
        }

        //reads settings form shared preferences
        SharedPreferences settingsPrefs = getSharedPreferences(SHARED_PREFS_SETTINGS_KEY, MODE_PRIVATE);

        // load the settings
        autoBrackets = settingsPrefs.getBoolean("AutoBrackets_Key", true);
        // Defaults used when the settings file is empty: DEG, 5 digits, a scientific range from 5
        // to 10, 2 digits for exchange rates and a history of 35.
        calcMode = settingsPrefs.getString(CALCMODE_KEY, "DEG_Key");

        roundCalc = settingsPrefs.getInt("Round_Calc_Key", 5);

        displaySignificance = settingsPrefs.getBoolean(DISPLAY_SIGNIFICANCE_KEY, false);
        scientificLow = settingsPrefs.getInt(SCIENTIFIC_LOW_KEY, 5);
        scientificHigh = settingsPrefs.getInt(SCIENTIFIC_HIGH_KEY, 10);
        exchangeRateRounding = settingsPrefs.getInt(EXCHANGE_RATE_ROUNDING_KEY, 2);
        decimalSeparator = settingsPrefs.getBoolean(DECIMAL_SEPARATOR_KEY, false);
        keepScreenOn = settingsPrefs.getBoolean(KEEP_SCREEN_ON_KEY, false);
        maxHistory = settingsPrefs.getInt(MAX_HISTORY_KEY, 35);

    }

    /**
     * Shows the calculator, or the accept-terms screen when "Updated_Policies_Key" is non-empty,
     * unless the recreated activity got its screens back from the saved state; then resumes a
     * calculation that was pending when the activity was recreated.
     */
    private void resumeStartup() {
        String updatedPolicies = getSharedPreferences(SHARED_PREFS_APPLICATION_KEY, MODE_PRIVATE)
                .getString("Updated_Policies_Key", "");

        // After a recreation the back stack is already restored and onCreate shows the saved
        // screen again, so a start screen pushed on top would pop it.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            // The stored policies text is passed on as the TermsFragment argument, and the screen
            // is shown without a title.
            if (!updatedPolicies.equals("")) {
                onRecordSaved("fragment_Accept_Terms_key", "Add_Fragment", updatedPolicies, false);
            } else {
                onRecordSaved("fragment_Calculator_key", "Add_Fragment", "", true);
            }
        }
        // Starts the login connection check on each start with accepted terms; the result arrives
        // in onConnectionChecked.
        checkLoginConnection();

        // resume a calculation that was pending before the activity was recreated
        if (calcSpecs != null && !shareCopy.equals("") && feedArray.size() > 0 && !calcSpecs.getDegreeMode()) {
            // Scientific mode with no ad watched goes straight to the angle popup. An adCounter
            // above 0 reopens the ad success dialog with the saved bonus and credits. Scientific
            // mode off with adCounter 0 does nothing.
            if (calcSpecs.getScientificMode() && adCounter == 0)
                showCalcModeDialog(shareCopy, calcName, displayString, feedArray, trigo);
            else if (adCounter > 0) {
                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(this, "MainActivity",
                        adCounter, accessBonus, creditsRequired, calcSpecs);
            }
        }

        // The no-argument Handler posts to the looper of the thread running onCreate, the main
        // thread. The rating check runs 10 seconds after startup and keeps a reference to this
        // activity until then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RatingPrompt.showRatingIfDue(MainActivity.this, false);
            }
        }, 10000);
    }

    public static int getConvLeft() {
        return convLeft;
    }

    public static int getExchLeft() {
        return exchLeft;
    }

    public static int getExchangeRateRounding() { return exchangeRateRounding; }

    public static long getExpiryCalcs() {
        return expiryCalcs;
    }

    public static long getExpiryConv() {
        return expiryConv;
    }

    public static long getExpiryExch() {
        return expiryExch;
    }

    public static long getExpiryVars() { return expiryVars; }

    public static int getFreeTierCalcs() { return freeTierCalcs; }

    public static int getFreeTierConv() { return freeTierConv; }

    /**
     * Maps the back key onto the named back stack, and super.onBackPressed is not called: an empty
     * stack reopens the calculator, one entry closes the app, and deeper stacks pop the top
     * screen.
     */
    @Override
    public void onBackPressed() {

        // get a reference to the application fragment manager again
        fragmentManager = getSupportFragmentManager();
        // onRecordSaved commits asynchronously, so pending transactions are run first to make the
        // count and names below current.
        fragmentManager.executePendingTransactions();

        // used for navigations
        String topType;
        String belowType;
        int count = fragmentManager.getBackStackEntryCount();

        // nothing left on the back stack: start anew with the calculator
        if (count == 0) {

            onRecordSaved("fragment_Calculator_key", "Add_Fragment", "", true);

        }

        // only the first screen is left: back leaves the app
        else if (count == 1) {

            // finish is used instead of a pop, so the last screen stays until the activity ends.
            finish();

        }

        else if (count == 2) {

            topType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            belowType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();

            // Only these tags are handled; when the initialise or accept-terms screen is on top,
            // back does nothing here.
            switch (topType) {
                case "fragment_About_key":
                case "fragment_Settings_key":
                case "fragment_Tutorial_key":
                case "fragment_View_Terms_key":
                case "fragment_Calculator_key":
                case "fragment_Converter_key":
                case "fragment_Exch_Rate_key":
                    // reload from settings if necessary
                    if (topType.equals("fragment_Settings_key")) updateCalcModeLabel();

                    // POP_BACK_STACK_INCLUSIVE removes every consecutive entry with that name, so
                    // for two equal entries a plain pop is used to keep one. For example,
                    // [Calculator, Settings] pops Settings, while [Calculator, Calculator] keeps
                    // one Calculator.
                    if (!topType.equals(belowType)) {
                        fragmentManager.popBackStack(topType, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        fragmentManager.popBackStack();
                    }
                    fragmentManager.executePendingTransactions();

                    break;
            }

        }

        else if (count > 2) {

            topType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            belowType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();

            // drop repeated entries of the same fragment on top of the stack
            if (topType.equals(belowType)) {
                // Repeated names arise when onRecordSaved shows an existing fragment again and
                // pushes its tag once more. Each pass pops one entry and runs it at once, so the
                // next comparison sees the new top, and the local count stops the loop at two
                // entries. For example, [Calculator, Converter, Converter, Converter] shrinks to
                // [Calculator, Converter].
                for (; count > 2 && fragmentManager.getBackStackEntryAt(count - 1).getName()
                        .equals(fragmentManager.getBackStackEntryAt(count - 2).getName()); count--) {
                    fragmentManager.popBackStack();
                    fragmentManager.executePendingTransactions();
                }
            }

            topType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

            switch (topType) {
                case "fragment_About_key":
                case "fragment_Settings_key":
                case "fragment_Tutorial_key":
                case "fragment_View_Terms_key":
                case "fragment_Calculator_key":
                case "fragment_Converter_key":
                case "fragment_Exch_Rate_key":
                    // reload from settings if necessary
                    if (topType.equals("fragment_Settings_key")) updateCalcModeLabel();

                    // Guards the count - 2 index. Continuing the example, Converter differs from
                    // the Calculator below it, so the inclusive pop leaves [Calculator].
                    if (fragmentManager.getBackStackEntryCount() > 1) {
                        belowType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();
                        if (!topType.equals(belowType)) {
                            fragmentManager.popBackStack(topType, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            fragmentManager.executePendingTransactions();
                            break;
                        }
                        // Reached only when the top two names match, which after the loop means
                        // just two entries are left; a plain pop keeps one of them.
                        fragmentManager.popBackStack();
                    }

                    break;
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the layout is inflated with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Starts the ads SDK; the completion listener is empty, so nothing here waits for
        // initialisation.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // getting references to the views
        homeIcon = findViewById(R.id.homeIV);
        radDegLabel = findViewById(R.id.radDegTV);
        settingsIcon = findViewById(R.id.settingsIV);

        // setting view properties: home, angle mode label and settings not visible at first
        homeIcon.setVisibility(View.INVISIBLE);
        radDegLabel.setVisibility(View.INVISIBLE);
        settingsIcon.setVisibility(View.INVISIBLE);

        // Runs before either branch because the counter defaults below use the free-tier limits.
        loadFreeTierLimits();

        // A recreated activity takes its values from the bundle written in onSaveInstanceState and
        // does not call loadPreferences.
        if (savedInstanceState != null) {

            // recover the application data
            autoBrackets = savedInstanceState.getBoolean("AutoBrackets_Key", true);
            keepScreenOn = savedInstanceState.getBoolean(KEEP_SCREEN_ON_KEY, false);
            calcMode = savedInstanceState.getString(CALCMODE_KEY, "DEG_Key");
            displaySignificance = savedInstanceState.getBoolean(DISPLAY_SIGNIFICANCE_KEY, false);
            roundCalc = savedInstanceState.getInt("Round_Calc_Key", 10);
            exchangeRateRounding = savedInstanceState.getInt(EXCHANGE_RATE_ROUNDING_KEY, 2);
            scientificLow = savedInstanceState.getInt(SCIENTIFIC_LOW_KEY, 5);
            scientificHigh = savedInstanceState.getInt(SCIENTIFIC_HIGH_KEY, 10);
            decimalSeparator = savedInstanceState.getBoolean(DECIMAL_SEPARATOR_KEY, false);
            maxHistory = savedInstanceState.getInt(MAX_HISTORY_KEY, 35);
            termsAccepted = savedInstanceState.getLong(TERMS_ACCEPTED_KEY, 0);
            // onSaveInstanceState writes this key only when calcSpecs is non-null, so an empty
            // string means no pending calculation.
            String calcSpecsStr = savedInstanceState.getString("Saved_Specs_Key", "");

            // getting back the pending calculation, if any
            if (!calcSpecsStr.equals("")) {
                Type type = new TypeToken<CalculatorSettings>() { }.getType();
                calcSpecs = new Gson().fromJson(calcSpecsStr, type);

                // recovering other data
                adCounter = savedInstanceState.getInt("Saved_AdCounter_Key", 0);
                accessBonus = savedInstanceState.getInt("Saved_AccessBonus_Key", 0);
                creditsRequired = savedInstanceState.getInt("Credits_Required_Key", 0);
                shareCopy = savedInstanceState.getString("Saved_ShareCopy_Key", "");
                calcName = savedInstanceState.getString("Saved_CalcName_Key", "");
                displayString = savedInstanceState.getString("Saved_DisplayString_Key", "");
                trigo = savedInstanceState.getBoolean("Saved_Trigo_Key", false);
                exchangeRateIncluded = savedInstanceState.getBoolean("Saved_Exchange_Rate_Included_Key", false);

            } else calcSpecs = null;

            // When no calculation was pending, shareCopy, calcName and displayString are not
            // assigned here and stay null. resumeStartup tests calcSpecs first, so it does not
            // read them.
            collected = savedInstanceState.getInt(COLLECTED_KEY, 0);
            memoryString = savedInstanceState.getString(MEMORYSTRING_KEY, "");

            Type type = new TypeToken<List<String>>() { }.getType();
            // The feed is saved only with a pending calculation. Otherwise the key is absent, Gson
            // returns null for the null string, and an empty list takes its place.
            feedArray = new Gson().fromJson(savedInstanceState.getString("Saved_FeedArray_Key", null), type);
            if (feedArray == null) feedArray = new ArrayList<>();

            convLeft = savedInstanceState.getInt(CONV_LEFT_KEY, freeTierConv);
            exchLeft = savedInstanceState.getInt(EXCH_LEFT_KEY, freeTierExch);
            long[] adWindow = RewardedAdManager.getAdAccessWindow(this);
            expiryConv = savedInstanceState.getLong(EXPIRY_CONV_KEY, adWindow[0]);
            expiryExch = savedInstanceState.getLong(EXPIRY_EXCH_KEY, adWindow[0]);
            expiryCalcs = savedInstanceState.getLong(EXPIRY_CALCS_KEY, 0);
            expiryVars = savedInstanceState.getLong(EXPIRY_VARS_KEY, 0);
            subscribed = savedInstanceState.getLong(SUBSCRIBED_KEY, 0);

            // show the last screen again
            if (termsAccepted > 0) {
                // super.onCreate has already restored the fragments and the back stack, so the tag
                // is found and onRecordSaved shows that fragment and pushes another entry with the
                // same name; onBackPressed collapses such repeats. An empty saved key means the
                // stack was empty.
                onRecordSaved(savedInstanceState.getString("Fragment_Key", "fragment_Calculator_key"), "Add_Fragment", "", true);
            }

        } else {

            // Empty strings rather than null let resumeStartup and runCalculation call equals on
            // these fields.
            shareCopy = "";
            calcName = "";
            displayString = "";
            trigo = false;
            exchangeRateIncluded = false;
            feedArray = new ArrayList<>();

            // load the application data
            loadPreferences();

            // There is no pending calculation on a fresh start.
            calcSpecs = null;

        }

        // set up the buttons, listeners
        setupViews();

        // Applies the loaded keepScreenOn value to the window.
        applyKeepScreenOn();

        // get a reference to the fragment manager
        fragmentManager = getSupportFragmentManager();
        // The field must be set before resumeStartup, which reads the back-stack count. The
        // listener is added again on each creation.
        fragmentManager.addOnBackStackChangedListener(this);

        // first start when the terms have not been accepted yet
        if (termsAccepted == 0) {
            // Without Play services an error is shown and no screen is added. Otherwise the
            // initialise screen appears and a login connection check follows 20 seconds later.
            // resumeStartup is skipped on this path, so no start screen is pushed and no rating
            // prompt is scheduled.
            if (AppInitializer.isPlayServicesAvailable(MainActivity.this)) {
                onRecordSaved("fragment_Initialise_key", "Add_Fragment", "", false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginConnection();
                    }
                }, 20000);
            } else DialogUtils.showError(MainActivity.this, "error_mess_play_services");

        } else {
            resumeStartup();
        }

    }

    /**
     * Uses the same mapping as setupViews: DEG and GRAD by key, and any other value shows RAD.
     * Called when leaving settings or reloading after a settings change.
     */
    private void updateCalcModeLabel() {
        Resources resources = getResources();
        if (calcMode.equals("DEG_Key"))
            radDegLabel.setText(resources.getString(R.string.settings_DEG_text));
        else if (calcMode.equals("GRAD_Key"))
            radDegLabel.setText(resources.getString(R.string.settings_GRAD_text));
        else
            radDegLabel.setText(resources.getString(R.string.settings_RAD_text));
    }

    /**
     * FLAG_KEEP_SCREEN_ON is set or cleared on this activity's window, so the setting applies only
     * while this window is shown.
     */
    private void applyKeepScreenOn() {
        if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Writes only the counters, expiries, memory string, collected value and free-tier limits;
        // settings and termsAccepted are not written here.
        savePreferences();

    }

    /**
     * Must mirror the bundle branch of onCreate key for key, since that branch reads only what is
     * stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("AutoBrackets_Key", autoBrackets);
        savedInstanceState.putString(CALCMODE_KEY, calcMode);
        savedInstanceState.putBoolean(KEEP_SCREEN_ON_KEY, keepScreenOn);
        savedInstanceState.putBoolean(DISPLAY_SIGNIFICANCE_KEY, displaySignificance);
        savedInstanceState.putInt("Round_Calc_Key", roundCalc);
        savedInstanceState.putInt(EXCHANGE_RATE_ROUNDING_KEY, exchangeRateRounding);
        savedInstanceState.putInt(SCIENTIFIC_LOW_KEY, scientificLow);
        savedInstanceState.putInt(SCIENTIFIC_HIGH_KEY, scientificHigh);
        savedInstanceState.putBoolean(DECIMAL_SEPARATOR_KEY, decimalSeparator);
        savedInstanceState.putInt(MAX_HISTORY_KEY, maxHistory);

        // An empty back stack saves an empty string, which onCreate hands to onRecordSaved when
        // the terms are accepted.
        String fragmentKey = "";
        int count = fragmentManager.getBackStackEntryCount();

        if (count > 0) {
            fragmentKey = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
        }
        savedInstanceState.putString("Fragment_Key", fragmentKey);

        savedInstanceState.putLong(TERMS_ACCEPTED_KEY, termsAccepted);
        savedInstanceState.putInt(COLLECTED_KEY, collected);
        savedInstanceState.putInt("Saved_AdCounter_Key", adCounter);
        savedInstanceState.putInt("Saved_AccessBonus_Key", accessBonus);
        savedInstanceState.putInt("Credits_Required_Key", creditsRequired);

        // The pending-calculation fields are stored only when calcSpecs is non-null. This matches
        // onCreate, which reads them only when Saved_Specs_Key is not empty.
        if (calcSpecs != null) {
            savedInstanceState.putString("Saved_ShareCopy_Key", shareCopy);
            savedInstanceState.putString("Saved_CalcName_Key", calcName);
            savedInstanceState.putString("Saved_DisplayString_Key", displayString);
            savedInstanceState.putBoolean("Saved_Trigo_Key", trigo);
            savedInstanceState.putBoolean("Saved_Exchange_Rate_Included_Key", exchangeRateIncluded);

            // The feed list is stored as one JSON string, and onCreate parses it back with a
            // TypeToken for List<String>.
            String json = new Gson().toJson(feedArray);
            savedInstanceState.putString("Saved_FeedArray_Key", json);

            //converts the calculation settings to a json string
            String specsJson = "";
            if (calcSpecs != null) {
                specsJson = new Gson().toJson(calcSpecs);
            }
            savedInstanceState.putString("Saved_Specs_Key", specsJson);

        }

        savedInstanceState.putString(MEMORYSTRING_KEY, memoryString);
        savedInstanceState.putInt(CONV_LEFT_KEY, convLeft);
        savedInstanceState.putInt(EXCH_LEFT_KEY, exchLeft);
        savedInstanceState.putLong(EXPIRY_CONV_KEY, expiryConv);
        savedInstanceState.putLong(EXPIRY_EXCH_KEY, expiryExch);
        savedInstanceState.putLong(EXPIRY_CALCS_KEY, expiryCalcs);
        savedInstanceState.putLong(EXPIRY_VARS_KEY, expiryVars);
        savedInstanceState.putLong(SUBSCRIBED_KEY, subscribed);

    }

    /**
     * apply writes in the background, so this method returns before the file is updated.
     */
    private void savePreferences() {

        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_APPLICATION_KEY, MODE_PRIVATE).edit();

        editor.putString(MEMORYSTRING_KEY, memoryString);
        editor.putInt(COLLECTED_KEY, collected);
        editor.putInt(CONV_LEFT_KEY, convLeft);
        editor.putInt(EXCH_LEFT_KEY, exchLeft);
        editor.putLong(EXPIRY_CONV_KEY, expiryConv);
        editor.putLong(EXPIRY_EXCH_KEY, expiryExch);
        editor.putLong(EXPIRY_CALCS_KEY, expiryCalcs);
        editor.putLong(EXPIRY_VARS_KEY, expiryVars);
        editor.putLong(SUBSCRIBED_KEY, subscribed);

        editor.putInt("Free_Tier_Conv_Key", freeTierConv);
        editor.putInt("Free_Tier_Exch_Key", freeTierExch);
        editor.putInt("Free_Tier_Calcs_Key", freeTierCalcs);
        editor.putInt("Free_Tier_Vars_Key", freeTierVars);
        editor.putInt("Free_Tier_Frequency_Day_Key", freeTierFrequencyDay);

        editor.apply();

    }

    /**
     * These static setters change memory only. Counters, expiries, the memory string, collected
     * and the free-tier limits reach preferences on the next savePreferences; the settings values
     * and termsAccepted are not written by this class.
     */
    public static void setAutoBrackets(boolean autoBrackets) {
        MainActivity.autoBrackets = autoBrackets;
    }

    public static void setCalcMode(String calcMode) {
        MainActivity.calcMode = calcMode;
    }

    /**
     * The fully qualified name refers to the same static field as MainActivity.collected.
     */
    public static void setCollected(int collected) {
        com.torrorex.calculythm.MainActivity.collected = collected;
    }

    public static void setDecimalSeparator(boolean decimalSeparator) {
        MainActivity.decimalSeparator = decimalSeparator;
    }

    public static void setConvLeft(int convLeft) {
        com.torrorex.calculythm.MainActivity.convLeft = convLeft;
    }

    public static void setDisplaySignificance(boolean displaySignificance) {
        MainActivity.displaySignificance = displaySignificance;
    }

    public static void setExchLeft(int exchLeft) {
        com.torrorex.calculythm.MainActivity.exchLeft = exchLeft;
    }

    public static void setExpiryCalcs(long expiryCalcs) {
        com.torrorex.calculythm.MainActivity.expiryCalcs = expiryCalcs;
    }

    public static void setExpiryConv(long expiryConv) {
        com.torrorex.calculythm.MainActivity.expiryConv = expiryConv;
    }

    public static void setExpiryExch(long expiryExch) {
        com.torrorex.calculythm.MainActivity.expiryExch = expiryExch;
    }

    public static void setExpiryVars(long expiryVars) { com.torrorex.calculythm.MainActivity.expiryVars = expiryVars; }

    public static void setFreeTierCalcs(int freeTierCalcs) { com.torrorex.calculythm.MainActivity.freeTierCalcs = freeTierCalcs; }

    public static void setFreeTierConv(int freeTierConv) { com.torrorex.calculythm.MainActivity.freeTierConv = freeTierConv; }

    public static void setFreeTierExch(int freeTierExch) { com.torrorex.calculythm.MainActivity.freeTierExch = freeTierExch; }

    public static void setFreeTierFrequencyDay(int freeTierFrequencyDay) {
        com.torrorex.calculythm.MainActivity.freeTierFrequencyDay = freeTierFrequencyDay;
    }

    public static void setFreeTierVars(int freeTierVars) { com.torrorex.calculythm.MainActivity.freeTierVars = freeTierVars; }

    public static void setRoundCalc(int roundCalc) {
        MainActivity.roundCalc = roundCalc;
    }

    public static void setKeepScreenOn(boolean keepScreenOn) {
        MainActivity.keepScreenOn = keepScreenOn;
    }

    public static void setMaxHistory(int maxHistory) {
        MainActivity.maxHistory = maxHistory;
    }

    public static void setMemoryString(String memoryString) {
        MainActivity.memoryString = memoryString;
    }

    public static void setScientificHigh(int scientificHigh) {
        MainActivity.scientificHigh = scientificHigh;
    }

    public static void setScientificLow(int scientificLow) {
        MainActivity.scientificLow = scientificLow;
    }

    public static void setSubscribed(long subscribed) {
        com.torrorex.calculythm.MainActivity.subscribed = subscribed;
    }

    public static void setTermsAccepted(long termsAccepted) {
        com.torrorex.calculythm.MainActivity.termsAccepted = termsAccepted;
    }

    private void setHomeVisible(boolean visible) {
        if (visible) homeIcon.setVisibility(View.VISIBLE);
        else homeIcon.setVisibility(View.INVISIBLE);
    }

    private void setRadDegVisible(boolean visible) {
        if (visible) radDegLabel.setVisibility(View.VISIBLE);
        else radDegLabel.setVisibility(View.INVISIBLE);
    }

    private void setSettingsVisible(boolean visible) {
        if (visible) settingsIcon.setVisibility(View.VISIBLE);
        else settingsIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a connection check tagged "Login_Key"; the answer comes back through onConnectionChecked.
     */
    private void checkLoginConnection() {

        ConnectionGate.checkConnection(this, "Login_Key", "Update_Firebase_Key");

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Runs on every stop, after super.onStop.
        CacheCleaner.clearOldCache(this, 0);

    }

    /**
     * This callback and the two after it have empty bodies; among these four settings callbacks,
     * only onSettingsExported acts.
     */
    @Override
    public void onSettingsReset(String calcModePara, CalculatorSettings settingsPara, int nbPara, int nb1Para, int nb2Para, int dbPara, boolean trigoPara) {

    }

    @Override
    public void onSettingsApplied(String calcModePara, CalculatorSettings settingsPara, int nbPara, int nb1Para, int nb2Para, int dbPara, boolean trigoPara) {

    }

    @Override
    public void onSettingsImported(String calcModePara, CalculatorSettings settingsPara, int nbPara, int nb1Para, int nb2Para, int dbPara, boolean trigoPara) {

    }

    /**
     * calcModePara selects the action; any key not listed below changes nothing and shows no
     * error.
     */
    @Override
    public void onSettingsExported(String calcModePara, CalculatorSettings settingsPara, int nbPara, int nb1Para, int nb2Para, int dbPara, boolean trigoPara) {

        String errorMessageID = "";

        switch (calcModePara) {
            case "Calculate_Key":
                // Needs scientific mode on and a non-empty feed; otherwise the generic error is
                // shown. calcSpecs is cleared first, so a recreation during the popups resumes
                // nothing.
                if (settingsPara.getScientificMode() && feedArray.size() > 0) {
                    accessBonus = -1;
                    calcSpecs = null;
                    creditsRequired = 0;
                    // An nb1Para of -1 skips the info popup; any other value is the access length,
                    // read as minutes.
                    if (nb1Para != -1) {
                        final android.app.Dialog dialog = new android.app.Dialog((Context) MainActivity.this);
                        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.popup_info_ad_finished);
                        dialog.setCanceledOnTouchOutside(false);

                        Resources resources = getResources();

                        TextView inroTVPara = dialog.findViewById(R.id.introTV);
                        if (trigoPara) {
                            // dbPara picks the plural form of both texts, and trigoPara switches
                            // the intro text.
                            inroTVPara.setText(resources.getQuantityString(R.plurals.legacy_used, dbPara));
                        } else {
                            inroTVPara.setText(resources.getQuantityString(R.plurals.info_ad_finished, dbPara));
                        }

                        // setting the message for the pop-up
                        TextView messageTVPara = dialog.findViewById(R.id.messageTV);
                        String plurrs;
                        // 0 gives one-time access, 1 to 59 is shown in minutes, and larger values
                        // are shown in whole hours by integer division; for example, 150 gives
                        // hours = 2.
                        if (nb1Para == 0) {
                            plurrs = resources.getQuantityString(R.plurals.ads_finished_access_one_time, dbPara);
                        } else if (nb1Para > 0 && nb1Para < 60) {
                            plurrs = resources.getQuantityString(R.plurals.ads_finished_access_minutes, dbPara, nb1Para);
                        } else {
                            int hours = nb1Para / 60;
                            if (dbPara == 1) {
                                plurrs = resources.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                            } else {
                                plurrs = resources.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                            }
                        }
                        messageTVPara.setText(plurrs);

                        // Touching outside does not close this popup, so the OK button leads on to
                        // the angle popup with the stored pending fields.
                        dialog.findViewById(R.id.okButtonTV).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                showCalcModeDialog(shareCopy, calcName, displayString, feedArray, trigo);
                            }
                        });
                        dialog.show();
                    } else {
                        showCalcModeDialog(shareCopy, calcName, displayString, feedArray, trigo);
                    }
                } else errorMessageID = "error_mess_unknown_error";
                break;
            case "Repeat_Key":
                // Resets the ad state but keeps the pending feed and calcSpecs.
                adCounter = 0;
                accessBonus = -1;
                creditsRequired = 0;
                break;
            case "Resume_Key":
                // Stored so that onSaveInstanceState can keep them and resumeStartup can reopen
                // this dialog after a recreation.
                calcSpecs = settingsPara;
                adCounter = nbPara;
                accessBonus = nb1Para;
                creditsRequired = nb2Para;

                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(this, "MainActivity",
                        nbPara, nb1Para, nb2Para, settingsPara);
                break;
            case "Cancel_Key":
                // Clearing calcSpecs drops the pending marker; feedArray and shareCopy are left as
                // they are.
                adCounter = 0;
                accessBonus = -1;
                creditsRequired = 0;
                calcSpecs = null;
                break;

        }

        if (!errorMessageID.equals(""))
            DialogUtils.showError(this, errorMessageID);

    }

    /**
     * Entry point for copy and share requests: a non-null, non-empty feed with no error becomes
     * the pending calculation.
     */
    @Override
    public void onExportRequested(String shareCopy, String calcName,
                                  String displayString, ArrayList<String> feed, int nbPara,
                                  int nb1Para, ArrayList<Integer> pinnedIDs,
                                  ArrayList<Integer> notValuesArray, boolean trigo,
                                  String errorMessageID) {

        if (feed != null && feed.size() > 0 && errorMessageID.equals("")) {

            // store feed array to be able to calculate later
            feedArray = new ArrayList<>(feed);
            this.shareCopy = shareCopy;
            this.calcName = calcName;
            this.displayString = displayString;
            this.trigo = trigo;
            // Any nb1Para above 0 marks an exchange rate in the expression; for example, 1 turns
            // on exchangeRateRounding in runCalculation.
            exchangeRateIncluded = (nb1Para > 0);
            // With every count at or below 0 and both id lists empty, the calculation goes
            // straight to the angle popup; otherwise RewardedAdManager runs first. pinnedIDs and
            // notValuesArray must be non-null here.
            if (nbPara <= 0 && nb1Para <= 0 && pinnedIDs.size() <= 0 && notValuesArray.size() <= 0) {

                showCalcModeDialog(shareCopy, calcName, displayString, feed, trigo);

            } else {

                CalculatorSettings settings = new CalculatorSettings();
                settings.setDecimalPlaces(nbPara);
                settings.setRoundingMode(nb1Para);
                settings.setPinnedIds(pinnedIDs);
                settings.setHiddenIds(notValuesArray);
                settings.setDegreeMode(false);
                settings.setScientificMode(false);
                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.startFeatureFlow(this, "MainActivity",
                        settings, false, false);

            }

        } else {

            // A given error key is shown as it is; an empty or null feed without one gets the
            // generic message.
            if (!errorMessageID.equals(""))
                DialogUtils.showError(this, errorMessageID);
            else DialogUtils.showError(this, "error_mess_calc_not_possible");

        }

    }

    @Override
    public void onImportRequested(ArrayList<String> tokens,
                                  ArrayList<String> expandedTokens,
                                  String subroutineIds,
                                  String variableIds,
                                  int conversionCount,
                                  int exchangeRateCount,
                                  ArrayList<Integer> subroutineNumbers,
                                  ArrayList<Integer> variableNumbers,
                                  String errorMessage) {

    }

    /**
     * The calcMode argument is the angle mode for this run only. The callback formats a single
     * result token, copies or shares it, and then clears every pending field whatever the outcome.
     */
    private void runCalculation(final String type, final String calcName, final String displayString,
                                final ArrayList<String> feed, final String calcMode) {

        // The feed, a true flag and the angle mode go to the task in one parameter object.
        CalculationParams params = new CalculationParams(feed, true, calcMode);
        final MainActivity activity = this;

        new CalculationTask(new ConversionCallback() {

            @Override
            public void onConversionSelected(ExpressionParser.ParseResult result) {

                String errorMessageID;

                // Braces are omitted: the else further down pairs with this null check, and the
                // inner else pairs with the error-and-single-token test.
                if (result != null)
                    if (result.getError().equals("") && result.getTokens().size() == 1) {

                        // After the test above errorString is empty, so only an empty token leads
                        // to the error branch below.
                        String resultValue = result.getTokens().get(0);
                        String errorString = result.getError();

                        if (errorString.equals("") && !resultValue.equals("")) {

                            // -1 is passed when no exchange rate is involved; with one, the
                            // exchange-rate digit count is used.
                            int rounding = -1;
                            if (exchangeRateIncluded)
                                rounding = exchangeRateRounding;

                            // Element 0 is the formatted text and element 1 an error key, which is
                            // empty on success.
                            String[] formatted = TextFormatter.formatNumber(resultValue, roundCalc, scientificLow, scientificHigh, displaySignificance, rounding);

                            String formattedValue = formatted[0];
                            String formatError = formatted[1];

                            if (formatError.equals("")) {

                                // the calculation itself is only included when calculation and result are shared or copied
                                String calc = "";
                                // For example, Copy_Calculation_Result_Key copies only the name
                                // and the value, since calc stays empty.
                                if (type.equals("Copy_Calculation_And_Result_Key") || type.equals("Share_Calculation_And_Result_Key")) {
                                    calc = displayString;
                                }

                                String text = TextFormatter.formatLabeled(calcName, calc, formattedValue);

                                // The two copy keys go to the clipboard; every other type is
                                // shared as text.
                                if (type.equals("Copy_Calculation_And_Result_Key") ||
                                   type.equals("Copy_Calculation_Result_Key")) {
                                    ShareHelper.copyToClipboard(activity, type, text);
                                } else {
                                    ShareHelper.shareText(activity, text);
                                }

                            } else
                                DialogUtils.showError(activity, "error_mess_calc_not_possible");
                        } else {
                            if (!errorString.equals("")) {
                                errorMessageID = errorString;
                            } else errorMessageID = "error_mess_calc_not_possible";

                            DialogUtils.showError(activity, errorMessageID);
                        }
                    } else {
                        // An error, or more or fewer than one token, ends here; an empty error
                        // still gets the generic message.
                        errorMessageID = result.getError();
                        if (errorMessageID.equals(""))
                            errorMessageID = "error_mess_calc_not_possible";

                        DialogUtils.showError(activity, errorMessageID);
                    }
                else
                    DialogUtils.showError(activity, "error_mess_calc_not_possible");

                // Runs after success and failure alike, so a finished or failed calculation is not
                // resumed after a recreation.
                adCounter = 0;
                accessBonus = 0;
                creditsRequired = 0;
                shareCopy = "";
                // The qualifier is needed because the parameters calcName and displayString shadow
                // the fields.
                MainActivity.this.calcName = "";
                MainActivity.this.displayString = "";
                trigo = false;
                exchangeRateIncluded = false;
                calcSpecs = null;
                feedArray = new ArrayList<>();
            }
        }).execute(params);
    }

    /**
     * Fragments tell the activity which toolbar icons to show; each flag maps to VISIBLE or
     * INVISIBLE.
     */
    @Override
    public void onFlagsChanged(boolean showHome, boolean showAngleMode, boolean showSettings) {

        setHomeVisible(showHome);
        setRadDegVisible(showAngleMode);
        setSettingsVisible(showSettings);

    }

    @Override
    public void onBackStackChanged() {

        int count = fragmentManager.getBackStackEntryCount();

        for (int i = 0; i < count; i++) {

            fragmentManager.getBackStackEntryAt(i);

        }
    }

    /**
     * Central navigation: type is the fragment tag and also the back-stack name. The action
     * Pop_Backstack means go back. argument carries a start flag, the policy text or a settings
     * reload key, and hasTitle goes to TermsFragment2.
     */
    @Override
    public void onRecordSaved(String type, String action, String argument, boolean hasTitle) {

        // from settings, reload the settings dependant on the changes made
        boolean fromSettings = type.equals("fragment_Settings_key") && !argument.equals("");

        if (fromSettings) {

            int settingsUpdateType = -1;

            // Update_Calcmode_Key refreshes the label, Update_Screen_On_Key refreshes the window
            // flag, and any other non-empty argument refreshes both.
            switch (argument) {
                case "Update_Calcmode_Key":
                    settingsUpdateType = 0;
                    break;
                case "Update_Screen_On_Key":
                    settingsUpdateType = 1;
                    break;
            }

            switch (settingsUpdateType) {

                case 0:
                    updateCalcModeLabel();
                    break;

                case 1:
                    applyKeepScreenOn();
                    break;

                default:
                    updateCalcModeLabel();
                    applyKeepScreenOn();
                    break;
            }
        }

        fragmentManager = getSupportFragmentManager();

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Going back ignores type and argument, and the transaction begun above is not committed.
        if (action.equals("Pop_Backstack")) {
            onBackPressed();
            return;
        }

        // first start: close the tutorial and the terms to accept if present
        if (type.equals("fragment_Calculator_key") && argument.equals("First_Start_Key")) {

            boolean shouldRearrange = false;

            Fragment fragment = fragmentManager.findFragmentByTag("fragment_Tutorial_key");
            if (fragment != null) {
                fragmentManager.popBackStack("fragment_Tutorial_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                shouldRearrange = true;
            }
            fragment = fragmentManager.findFragmentByTag("fragment_Accept_Terms_key");
            if (fragment != null) {
                fragmentManager.popBackStack("fragment_Accept_Terms_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                shouldRearrange = true;
            }

            if (shouldRearrange) fragmentManager.executePendingTransactions();

        }

        // first start: close the initialise screen when the terms are shown
        if (type.equals("fragment_Accept_Terms_key") && argument.equals("First_Start_Key")) {

            Fragment fragment = fragmentManager.findFragmentByTag("fragment_Initialise_key");
            if (fragment != null) {
                fragmentManager.popBackStack("fragment_Initialise_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }

        // first start: close the terms to accept when the tutorial is shown
        if (type.equals("fragment_Tutorial_key") && argument.equals("First_Start_Key")) {

            Fragment fragment = fragmentManager.findFragmentByTag("fragment_Accept_Terms_key");
            if (fragment != null) {
                fragmentManager.popBackStack("fragment_Accept_Terms_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }

        }

        // if not the converter pop it off the stack
        if (!(type.equals("fragment_Converter_key")) && fragmentManager.findFragmentByTag("fragment_Converter_key") != null) {
            if (fragmentManager.findFragmentByTag("fragment_Converter_key") != null) {
                fragmentManager.popBackStack("fragment_Converter_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }

        // if not the settings pop it off the stack
        if (!(type.equals("fragment_Settings_key")) && fragmentManager.findFragmentByTag("fragment_Settings_key") != null) {
            if (fragmentManager.findFragmentByTag("fragment_Settings_key") != null) {
                fragmentManager.popBackStack("fragment_Settings_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }

        // if not the terms view pop it off the stack
        if (!(type.equals("fragment_View_Terms_key")) && fragmentManager.findFragmentByTag("fragment_View_Terms_key") != null) {
            if (fragmentManager.findFragmentByTag("fragment_View_Terms_key") != null) {
                fragmentManager.popBackStack("fragment_View_Terms_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }

        // if not the tutorial pop it off the stack
        if (!(type.equals("fragment_Tutorial_key")) && fragmentManager.findFragmentByTag("fragment_Tutorial_key") != null) {
            if (fragmentManager.findFragmentByTag("fragment_Tutorial_key") != null) {
                fragmentManager.popBackStack("fragment_Tutorial_key", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }

        // An existing fragment with this tag is shown again instead of being created, so it keeps
        // its state; a new back-stack entry is pushed either way.
        Fragment loadedFragment = fragmentManager.findFragmentByTag(type);
        boolean reload = (loadedFragment != null);

        // create the fragment if it is not present yet
        if (!reload) {

            // convert our string type to an integer
            int typeValue = -1;
            // An unknown type leaves -1 and falls to the default, which adds a CalculatorFragment
            // under that unknown tag.
            switch (type) {
                case "fragment_About_key":
                    typeValue = 0;
                    break;
                case "fragment_View_Terms_key":
                    typeValue = 1;
                    break;
                case "fragment_Calculator_key":
                    typeValue = 2;
                    break;
                case "fragment_Converter_key":
                    typeValue = 3;
                    break;
                case "fragment_Exch_Rate_key":
                    typeValue = 4;
                    break;
                case "fragment_Initialise_key":
                    typeValue = 5;
                    break;
                case "fragment_Accept_Terms_key":
                    typeValue = 6;
                    break;
                case "fragment_Tutorial_key":
                    typeValue = 7;
                    break;
                case "fragment_Settings_key":
                    typeValue = 8;
                    break;
            }

            switch (typeValue) {

                case 0:

                    loadedFragment = new AboutFragment();
                    break;

                case 1:

                    // hasTitle is used only by this fragment.
                    loadedFragment = new TermsFragment2(argument, hasTitle);
                    break;

                case 2:

                    loadedFragment = new CalculatorFragment();
                    break;

                case 3:

                    loadedFragment = new ConverterFragment();
                    break;

                case 4:

                    loadedFragment = new ExchangeRatesFragment();
                    break;

                case 5:

                    loadedFragment = new InitialiseFragment();
                    break;

                case 6:

                    // Receives argument, such as the policies text passed by resumeStartup.
                    loadedFragment = new TermsFragment(argument);
                    break;

                case 7:

                    // First_Start_Key creates a first-start tutorial, and any other argument
                    // creates a normal one.
                    if (argument.equals("First_Start_Key"))
                        loadedFragment = new TutorialFragment(true);
                    else loadedFragment = new TutorialFragment(false);
                    break;

                case 8:

                    loadedFragment = new SettingsFragment();
                    break;
                default:
                    loadedFragment = new CalculatorFragment();
                    break;
            }
        }

        // hide the fragment currently on top
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String topType = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            // requireNonNull throws if no fragment carries the top entry's name. This holds as
            // long as every entry is pushed with addToBackStack(type) using the same string as its
            // fragment tag.
            transaction.hide(Objects.requireNonNull(fragmentManager.findFragmentByTag(topType)));
        }

        // show the existing fragment, else add the new one
        if (reload) transaction.show(loadedFragment);
        else
            transaction.add(R.id.screenFrame, loadedFragment, type);

        // The entry name equals the fragment tag; onBackPressed, the home icon and
        // onSaveInstanceState read it back. The commit below runs later on the main thread, so
        // code that reads the stack afterwards calls executePendingTransactions first.
        transaction.addToBackStack(type);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Only the Login_Key tag is handled: Connected starts the anonymous login with the payload,
     * Delayed schedules another check, and Offline or any other status does nothing.
     */
    @Override
    public void onConnectionChecked(String status, String callerTag, String payload) {

        switch (status) {

            case "Connected":

                if (callerTag.equals("Login_Key")) {

                    AppInitializer.initAnonymousLogin(this, payload);

                }

                break;

            case "Delayed":

                // try again later
                if (callerTag.equals("Login_Key")) {

                    // Each Delayed answer schedules one more check after 10 seconds, so retries
                    // continue for as long as the answer stays Delayed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkLoginConnection();
                        }
                    }, 10000);

                }

                break;

            case "Offline":

                break;
        }

    }

}
