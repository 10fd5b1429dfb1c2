/*
 * Drives a currency converter screen: a keypad edits inputString, two lists pick source and target
 * currency, and the chosen pair with both rates lives in one HistoryItem, converter. Tapping the
 * result starts a RewardedAdManager feature flow whose outcome returns through onSettingsReset,
 * where "Calculate_Key" runs convertAmount. convertAmount divides the target rate by the source
 * rate, fills outputString and records the pair in a recent list capped at three. updateDisplay
 * renders both amounts, and most handlers end by calling it. State survives recreation in the
 * Bundle and pauses in SharedPreferences, and non-subscribers get a banner ad.
 */
package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.CurrencyAdapter;
import com.torrorex.calculythm.callbacks.ListCallback;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.callbacks.SettingsCallback;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.viewmodel.FunctionViewModel;
import com.torrorex.calculythm.dialogs.CalcDialogs;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.torrorex.calculythm.dialogs.RatingPrompt;
import com.torrorex.calculythm.editor.CalculatorSettings;
import com.torrorex.calculythm.editor.HistoryItem;
import com.torrorex.calculythm.editor.RewardedAdManager;
import com.torrorex.calculythm.editor.TextFormatter;
import com.torrorex.calculythm.editor.TypefaceSpan;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * As ListCallback it takes values chosen in dialogs, and as SettingsCallback it takes feature-flow
 * results; both routes work because this object is passed as listener or event router.
 */
public class ExchangeRatesFragment extends Fragment
        implements ListCallback, SettingsCallback {
    /**
     * Holds both sides of the pair. The from side uses scale, title, value, description, note and
     * subtitle; the to side uses order, tag, dateText, info, detail and extra. Note and detail
     * carry the rate text, and an empty one means that side is not chosen.
     */
    private HistoryItem converter;
    private RecordCallback host;
    private CurrencyAdapter toAdapter;
    private CurrencyAdapter fromAdapter;
    private RecyclerView toRecycler;
    private RecyclerView fromRecycler;
    /**
     * Set when the input came from a locked variable and forwarded to startFeatureFlow; cleared
     * when the input is emptied or a formatted result is accepted.
     */
    private boolean includesLockedVariable;
    /**
     * Feature-flow progress copied from onSettingsReset and written to the Bundle so
     * onActivityCreated can resume it; resets put -1 into accessBonus.
     */
    private int adCounter;
    private int accessBonus;
    private int creditsRequired;
    /**
     * Typed amount with "." as decimal separator; only the displayed copy uses "," when that
     * setting is on.
     */
    private String inputString;
    /**
     * Converted amount; an empty string means there is no result, and every change of currency
     * clears it.
     */
    private String outputString;
    private TextView fromUnitView;
    private TextView toUnitView;
    private CalculatorSettings specs;
    private RewardedAdManager adManager;
    /**
     * Adapter positions of the chosen currencies, -1 for none; both index the same sorted list.
     */
    private int fromPosition;
    private int toPosition;
    /**
     * Taps on the memory key since the last hint; onCreate resets it on a fresh start and it is
     * never written to the Bundle.
     */
    private int memoryClicks;
    private String packageName;
    private Resources resources;
    /**
     * Always this fragment, kept for dialogs that take a ListCallback.
     */
    private ListCallback listener;
    /**
     * Set in onCreateView so the rate observer and the dialogs are tied to the view's lifecycle
     * rather than the fragment's.
     */
    private LifecycleOwner lifecycleOwner;
    private TextView memoryView;
    /**
     * Package-private because ExchangeRatesBannerListener toggles its visibility.
     */
    TextView noBannerView;
    private TextView resultView;
    private LinearLayout adContainer;

    /**
     * Restores from the Bundle on recreation, otherwise from SharedPreferences through
     * restoreSavedState. Only the Bundle path brings back positions, specs and ad counters, so a
     * pending feature flow can resume only after recreation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Throws ClassCastException unless the hosting activity implements RecordCallback.
        this.host = (RecordCallback) getActivity();

        if (bundle != null) {
            Type type = new TypeToken<HistoryItem>() {}.getType();
            Gson gson = new Gson();
            // Same key as onSaveInstanceState. A missing entry gives a placeholder whose -1 ranks
            // and empty rates mean nothing is chosen.
            String gsonString = bundle.getString("Saved_Exchange_Rate_ConverterProduct_Key", "");
            if (!gsonString.equals("")) {
                this.converter = gson.fromJson(gsonString, type);
            } else {
                // No recorded value before
                this.converter = new HistoryItem("ID_Exchange_Rate", -1, "", "", -1, "", "", "", "", "", -1, "", "", "", "", "", "");
            }

            // The -1 defaults make selectRates look the positions up by rank.
            this.fromPosition = bundle.getInt("Saved_From_Position_Key", -1);
            this.toPosition = bundle.getInt("Saved_To_Position_Key", -1);

            gsonString = bundle.getString("Saved_Specs_Key", "");
            if (!gsonString.equals("")) {
                Type type_specs = new TypeToken<CalculatorSettings>() {}.getType();
                this.specs = new Gson().fromJson(gsonString, type_specs);
            } else {
                this.specs = null;
            }
            // Ad progress survives recreation, so the logic in onActivityCreated can resume the
            // reward flow where it stopped.
            this.adCounter = bundle.getInt("Saved_AdCounter_Key", 0);
            this.accessBonus = bundle.getInt("Saved_AccessBonus_Key", 0);
            this.creditsRequired = bundle.getInt("Credits_Required_Key", 0);
            this.inputString = bundle.getString("Input_String_Key", "");
            this.outputString = bundle.getString("Output_String_Key", "");
            this.includesLockedVariable = bundle.getBoolean("Includes_Locked_Variable", false);
        } else {
            // Fresh start: with both positions -1, loadRates finds them from the restored
            // converter's ranks.
            this.fromPosition = -1;
            this.toPosition = -1;
            this.memoryClicks = 0; // Not saving number of clicks after fragment switch!
            // Reads the converter, input, output and lock flag that saveState wrote on the last
            // pause.
            restoreSavedState();
            this.specs = null; // Not recording CalculatorSettings in regular view.
        }
    }

    /**
     * The view lifecycle owner is captured here, before any observer or dialog needs it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.lifecycleOwner = this.getViewLifecycleOwner();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exch_rates, container, false);
    }

    /**
     * Wires up all views once the activity exists. The view lookups go through the fragment's own
     * view, because other screens with the same ids stay hidden in the same container.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        this.host.onFlagsChanged(true, false, true);
        this.resources = this.getResources();
        // Package name and resources are used by the list click handlers to look up currency
        // strings by name.
        this.packageName = Objects.requireNonNull(getActivity()).getPackageName();
        this.adContainer = requireView().findViewById(R.id.adLayout);

        this.noBannerView = requireView().findViewById(R.id.noBannerTV);
        this.noBannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Show the feedback prompt
                        RatingPrompt.showRatingIfDue(Objects.requireNonNull(getActivity()), true);

                        // Log the click as a feedback event
                        Bundle params = new Bundle();
                        params.putString("feedback_type", "noBanner_click");
                        FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity())).logEvent("user_initiated_feedback", params);
                }});

        this.listener = this;
        // Results of flows started through this manager come back to this fragment's
        // SettingsCallback methods.
        this.adManager = new RewardedAdManager();
        this.adManager.setEventRouter(this);

        // Start main views and interactions
        this.fromRecycler = requireView().findViewById(R.id.fromUnitRV);
        this.fromUnitView = requireView().findViewById(R.id.fromUnitTV);
        this.toRecycler = requireView().findViewById(R.id.toUnitRV);
        this.toUnitView = requireView().findViewById(R.id.toUnitTV);

        // Activate display interaction
        this.fromUnitView.setOnClickListener(this.unitListener);
        this.toUnitView.setOnClickListener(this.unitListener);

        // Activate switch items interaction
        requireView().findViewById(R.id.switchItemsIV).setOnClickListener(this.switchListener);

        // Activate keyboard buttons
        requireView().findViewById(R.id.oneTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.twoTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.threeTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.fourTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.fiveTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.sixTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.sevenTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.eightTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.nineTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.zeroTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.posminTV).setOnClickListener(this.digitListener);
        requireView().findViewById(R.id.power10TV).setOnClickListener(this.digitListener);
        // Only the key's label follows the separator setting; digitListener always appends "."
        // internally.
        TextView decimalPoint = requireView().findViewById(R.id.digitTV);
        decimalPoint.setOnClickListener(this.digitListener);
        // Set the decimal point appropriate to shared preference
        if (MainActivity.getDecimalSeparator())
            decimalPoint.setText(",");
        else
            decimalPoint.setText(".");

        requireView().findViewById(R.id.backspaceIV).setOnClickListener(this.backspaceListener);
        requireView().findViewById(R.id.clearTV).setOnClickListener(this.clearListener);
        this.memoryView = requireView().findViewById(R.id.memoryTV);
        this.memoryView.setOnClickListener(this.memoryListener);
        this.memoryView.setOnLongClickListener(this.memoryLongListener);
        // A non-empty memory makes the key act as recall, so its label is switched and the
        // long-press hint is shown.
        if (!MainActivity.getMemoryString().equals("")) {
            this.memoryView.setText(getString(R.string.memRecall));
            // Confirm using short toast
            Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
            TextView messageView = toast.getView().findViewById(android.R.id.message);
            // The toast text is centred only when the standard message view is found.
            if(messageView != null) messageView.setGravity(Gravity.CENTER);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        requireView().findViewById(R.id.insertIV).setOnClickListener(this.insertListener);
        // Assigned before setupRecyclers and refreshWarning, because both reach
        // resultView.setEnabled, the former through selectRates.
        this.resultView = requireView().findViewById(R.id.resultTV);
        this.resultView.setOnClickListener(this.resultListener);

        // Positions come from onCreate: either the saved ones, or -1 so selectRates matches ranks.
        this.setupRecyclers(this.fromPosition, this.toPosition);
        this.refreshWarning();

        // Show banner, if not subscribed. Else hide banner.
        long currentDate = System.currentTimeMillis();
        // getSubscribed is compared as a millisecond time: an expiry before now loads the banner.
        if (MainActivity.getSubscribed() < currentDate) { // Free version or lapsed
            this.loadAd();
        } else { // Subscribed and active
            this.noBannerView.setVisibility(View.GONE);
            this.adContainer.setVisibility(View.GONE);
        }

        // Resume a pending calculation request restored from the saved state
        if (this.specs != null && !this.specs.getDegreeMode() && canConvert()) {
            if (this.specs.getScientificMode() && this.adCounter == 0)
                openRateDialog();
            else if (this.adCounter > 0) {
                // A separate manager instance whose router is also this fragment.
                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(getActivity(), "Fragment_ExchRates", this.adCounter, this.accessBonus, this.creditsRequired, this.specs);
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), "Fragment_ExchRates", null);
    }

    /**
     * Saving on every pause lets a later fresh start without a Bundle restore the same pair and
     * amounts.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveState();
    }

    /**
     * The keys here must match those read in onCreate. A null specs is written as "", which
     * onCreate reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save relevant properties
        outState.putString("Saved_Exchange_Rate_ConverterProduct_Key", new Gson().toJson(this.converter));

        outState.putInt("Saved_From_Position_Key", this.fromPosition);
        outState.putInt("Saved_To_Position_Key", this.toPosition);
        String gsonString = this.specs != null ? new Gson().toJson(this.specs) : "";
        outState.putString("Saved_Specs_Key", gsonString);
        outState.putInt("Saved_AdCounter_Key", this.adCounter);
        outState.putInt("Saved_AccessBonus_Key", this.accessBonus);
        outState.putInt("Credits_Required_Key", this.creditsRequired);
        // Input and output use different keys here than in saveState, so the two stores never
        // overlap.
        outState.putString("Input_String_Key", this.inputString);
        outState.putString("Output_String_Key", this.outputString);
        outState.putBoolean("Includes_Locked_Variable", this.includesLockedVariable);
    }

    // Swap the 'from' and 'to' currencies
    private final View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String fromAbbreviation = converter.getValue();
            String fromKey = converter.getTitle();
            int fromRank = converter.getScale();
            String fromName = converter.getDescription();
            String fromValue = converter.getNote();
            String fromSymbol = converter.getSubtitle();
            String toAbbreviation = converter.getDateText();
            String toKey = converter.getTag();
            int toRank = converter.getOrder();
            String toName = converter.getInfo();
            String toValue = converter.getDetail();
            String toSymbol = converter.getExtra();
            converter.setValue(toAbbreviation);
            converter.setTitle(toKey);
            converter.setScale(toRank);
            converter.setDescription(toName);
            converter.setNote(toValue);
            converter.setSubtitle(toSymbol);
            converter.setDateText(fromAbbreviation);
            converter.setTag(fromKey);
            converter.setOrder(fromRank);
            converter.setInfo(fromName);
            converter.setDetail(fromValue);
            converter.setExtra(fromSymbol);

            // Only switch results, if available
            if (!outputString.equals("")) {
                String tempIn = inputString;
                inputString = outputString;
                outputString = tempIn;
            }

            // Switch to and from positions
            int from = fromPosition;
            int to = toPosition;
            toPosition = from;
            fromPosition = to;
            selectRates(fromPosition, toPosition);
            updateDisplay("");
        }
    };

    // Digit entry methods
    private final View.OnClickListener digitListener = new View.OnClickListener() {
        public void onClick(View v) {
            // An unknown id keeps idType "", which the second switch ignores, so the tap only
            // redraws.
            String digit = "N/A";
            String idType = "";
            switch (v.getId()) {
                case R.id.zeroTV:
                    digit = "0";
                    idType = "ID_Number";
                    break;
                case R.id.oneTV:
                    digit = "1";
                    idType = "ID_Number";
                    break;
                case R.id.twoTV:
                    digit = "2";
                    idType = "ID_Number";
                    break;
                case R.id.threeTV:
                    digit = "3";
                    idType = "ID_Number";
                    break;
                case R.id.fourTV:
                    digit = "4";
                    idType = "ID_Number";
                    break;
                case R.id.fiveTV:
                    digit = "5";
                    idType = "ID_Number";
                    break;
                case R.id.sixTV:
                    digit = "6";
                    idType = "ID_Number";
                    break;
                case R.id.sevenTV:
                    digit = "7";
                    idType = "ID_Number";
                    break;
                case R.id.eightTV:
                    digit = "8";
                    idType = "ID_Number";
                    break;
                case R.id.nineTV:
                    digit = "9";
                    idType = "ID_Number";
                    break;
                case R.id.posminTV:
                    digit = "-";
                    idType = "ID_PosMin_";
                    break;
                case R.id.digitTV:
                    digit = ".";
                    idType = "ID_Digit";
                    break;
                case R.id.power10TV:
                    digit = "E";
                    idType = "ID_Scientific_Notation";
                    break;
                default:
                    break;
            }

            // Check whether the current input already is a valid number (a trailing "E" or "E-" is ignored)
            boolean isPrefixedNumber = false;
            if (!inputString.equals("")) {
                try {
                    String strDigit = inputString;
                    if (!inputString.endsWith("E") && !inputString.endsWith("E-")) {
                        Double.parseDouble(strDigit);
                    } else {
                        strDigit = inputString.replace("E", "");
                        strDigit = strDigit.replace("E-", "");
                        Double.parseDouble(strDigit);
                    }
                    isPrefixedNumber = true;
                } catch (Exception e) {
                }
            }

            switch (idType) {
                // Digits are appended with no check, including right after "E" or "E-".
                case "ID_Number":
                    inputString = inputString + digit;
                    break;
                case "ID_Digit":
                    // A decimal point is allowed once and never in the exponent: "5" becomes "5.",
                    // while "5." and "5E3" stay unchanged.
                    if (isPrefixedNumber && !inputString.contains("E") && !inputString.contains(".")) {
                        inputString = inputString + digit;
                    }
                    break;
                case "ID_Scientific_Notation":
                    // Allows a single exponent marker: "12" becomes "12E", and a second press does
                    // nothing.
                    if (isPrefixedNumber && !inputString.contains("E")) {
                        inputString = inputString + digit;
                    }
                    break;
                case "ID_PosMin_":
                    // Without an exponent the minus is added in front or removed ("12" ↔ "-12").
                    // Right after "E" it starts a negative exponent ("12E" → "12E-"). In other
                    // cases, such as "12E3", nothing changes.
                    if (!inputString.contains("E") && !inputString.contains("-"))
                        inputString = digit + inputString;
                    else if (!inputString.contains("E") && inputString.contains("-"))
                        inputString = inputString.replace("-", "");
                    else if (inputString.endsWith("E"))
                        inputString = inputString + digit;
                    break;
                default:
                    break;
            }

            // An empty input here also clears the result.
            updateDisplay("");
        }
    };

    // Backspace
    private final View.OnClickListener backspaceListener = new View.OnClickListener() {
        // Removes one character. Removing the last one clears the input and the locked flag, so a
        // shortened but non-empty locked value keeps the flag.
        public void onClick(View v) {
            if (inputString.length() > 1)
                inputString = inputString.substring(0, inputString.length() - 1);
            else {
                inputString = "";
                includesLockedVariable = false;
            }

            updateDisplay("");
        }
    };

    // Clear the input and result fields
    private final View.OnClickListener clearListener = new View.OnClickListener() {
        // Nothing happens when the input is already empty; otherwise updateDisplay also clears the
        // result and both amount views.
        public void onClick(View v) {
            // Only if there is something present
            if (inputString.length() > 0) {
                inputString = "";
                includesLockedVariable = false;

                updateDisplay("");
            }
        }
    };

    // Store memory
    private final View.OnClickListener memoryListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Count clicks to hint at the long-click action
            ExchangeRatesFragment.this.memoryClicks += 1;
            if (ExchangeRatesFragment.this.memoryClicks == 3) {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
                TextView messageView = toast.getView().findViewById(android.R.id.message);
                if(messageView != null) messageView.setGravity(Gravity.CENTER);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                ExchangeRatesFragment.this.memoryClicks = 0; // Reset counter
            }

            // Recall memory, or store result in memory
            if (!MainActivity.getMemoryString().equals("")) {
                inputString = MainActivity.getMemoryString();
                inputString = inputString.replace(",", ".");
                outputString = "";
                includesLockedVariable = false;
                updateDisplay("");
            } else if (!outputString.equals("") && !outputString.isEmpty()) {
                // Stored with "." as separator, the same form inputString is kept in.
                MainActivity.setMemoryString(outputString.replace(",", "."));
                ExchangeRatesFragment.this.memoryView.setText(getString(R.string.memRecall));
                // Confirm using short toast
                Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
                TextView messageView = toast.getView().findViewById(android.R.id.message);
                if(messageView != null) messageView.setGravity(Gravity.CENTER);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    private final View.OnLongClickListener memoryLongListener = new View.OnLongClickListener() {
        // Returning true consumes the long press, so no click follows it.
        public boolean onLongClick(View v) {
            // Clear any active contents in memory
            MainActivity.setMemoryString("");
            ExchangeRatesFragment.this.memoryView.setText(getString(R.string.memPlus));
            // Reset counter
            ExchangeRatesFragment.this.memoryClicks = 0;
            // Confirm using short toast
            Toast toast = Toast.makeText(getActivity(), getString(R.string.mem_cleared), Toast.LENGTH_SHORT);
            TextView messageView = toast.getView().findViewById(android.R.id.message);
            if(messageView != null) messageView.setGravity(Gravity.CENTER);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return true;
        }
    };

    // Insert variable method
    private final View.OnClickListener insertListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The dialog gets this fragment as ListCallback, and onListChosen handles the variable
            // identifiers.
            CalcDialogs.start(getActivity(), ExchangeRatesFragment.this.lifecycleOwner, "Dialog_Insert_Variable", "", "", null, null, ExchangeRatesFragment.this.listener);
        }
    };

    // Show the conversion output dialog when input and result are present
    private final View.OnClickListener unitListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Opens only when both input and result are non-empty.
            if ((view.getId() == R.id.fromUnitTV || view.getId() == R.id.toUnitTV)
                    && (!(inputString.equals("") || inputString.isEmpty()))
                    && (!(outputString.equals("") || outputString.isEmpty()))) {
                CalcDialogs.showConverterOutput(getActivity(), lifecycleOwner, inputString, outputString, converter, listener);
            }
        }
    };

    // Display result menu
    private final View.OnClickListener resultListener = new View.OnClickListener() {
        public void onClick(View view) {
            // refreshWarning disables this view while the two rates are identical, so no taps
            // arrive then.
            openRateDialog();
        }
    };

    /**
     * Parses the recent-pair JSON from the converter's SharedPreferences file and returns an empty
     * list when nothing was stored.
     */
    public static ArrayList<HistoryItem> loadRecentRates(FragmentActivity activity) {
        SharedPreferences sp = Objects.requireNonNull(activity).getSharedPreferences("Shared_Prefs_Exchange_Rates_Key", Context.MODE_PRIVATE);
        ArrayList<HistoryItem> recent = new ArrayList<>();

        // Read recently used currency pairs
        Gson gson = new Gson();
        String gsonString = sp.getString("Recent_Exchange_Rate_Key", "");
        if (!gsonString.equals("")) {
            Type type_recent = new TypeToken<ArrayList<HistoryItem>>() {}.getType();
            recent.addAll(gson.fromJson(gsonString, type_recent));
        }

        return recent;
    }

    /**
     * Gives both lists vertical layouts and their own adapters, then starts loadRates. The click
     * handlers write the chosen Setting into the matching half of converter.
     */
    private void setupRecyclers(int fromPosition, int toPosition) {
        // Vertical lists for both currency sides
        LinearLayoutManager curr_from_layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager curr_to_layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Setup and fill recycler and assign adapter
        this.fromRecycler.setLayoutManager(curr_from_layoutManager);
        this.fromRecycler.setHasFixedSize(true);
        this.fromAdapter = new CurrencyAdapter();

        this.fromAdapter.setOnItemClickListener(new CurrencyAdapter.OnCurrencyClickListener() {
            // Each currency constant needs string resources named constant + "_curr_name",
            // "_curr_abbr" and "_curr_symbol". getIdentifier returns 0 for a missing one, and
            // getString then throws Resources.NotFoundException.
            @Override
            public void onItemClick(Setting setting, int position) {
                // Convert setting to HistoryItem
                String currency_key = setting.getConstant();
                // This local first holds the resource type "string" for getIdentifier and is then
                // reused for the looked-up text.
                String currency_name_en = "string";
                int stringResId_name_en = resources.getIdentifier(currency_key + "_curr_name", currency_name_en, packageName);
                currency_name_en = resources.getString(stringResId_name_en);
                String currency_abbr_en = "string";
                int stringResId_abbr_en = resources.getIdentifier(currency_key + "_curr_abbr", currency_abbr_en, packageName);
                currency_abbr_en = resources.getString(stringResId_abbr_en);
                String currency_symbol_en = "string";
                int stringResId_symbol_en = resources.getIdentifier(currency_key + "_curr_symbol", currency_symbol_en, packageName);
                currency_symbol_en = resources.getString(stringResId_symbol_en);
                // The Setting id becomes the from rank used by selectRates and addRecentRate, and
                // its value becomes the from rate.
                converter.setScale(setting.getId());
                converter.setTitle(currency_key);
                converter.setValue(currency_abbr_en);
                converter.setDescription(currency_name_en);
                converter.setNote(setting.getValue());
                converter.setSubtitle(currency_symbol_en);

                ExchangeRatesFragment.this.fromPosition = position;
                // A new currency invalidates the old result; refreshWarning then redraws and
                // checks for equal rates.
                ExchangeRatesFragment.this.outputString = "";
                refreshWarning();
            }
        });
        this.fromRecycler.setAdapter(this.fromAdapter);

        this.toRecycler.setLayoutManager(curr_to_layoutManager);
        this.toRecycler.setHasFixedSize(true);
        this.toAdapter = new CurrencyAdapter();

        this.toAdapter.setOnItemClickListener(new CurrencyAdapter.OnCurrencyClickListener() {
            // Mirror of the from handler, writing the to fields: order, tag, dateText, info,
            // detail and extra.
            @Override
            public void onItemClick(Setting setting, int position) {
                // Convert setting to HistoryItem
                String currency_key = setting.getConstant();
                String currency_name_en = "string";
                int stringResId_name_en = resources.getIdentifier(currency_key + "_curr_name", currency_name_en, packageName);
                currency_name_en = resources.getString(stringResId_name_en);
                String currency_abbr_en = "string";
                int stringResId_abbr_en = resources.getIdentifier(currency_key + "_curr_abbr", currency_abbr_en, packageName);
                currency_abbr_en = resources.getString(stringResId_abbr_en);
                String currency_symbol_en = "string";
                int stringResId_symbol_en = resources.getIdentifier(currency_key + "_curr_symbol", currency_symbol_en, packageName);
                currency_symbol_en = resources.getString(stringResId_symbol_en);
                converter.setOrder(setting.getId());
                converter.setTag(currency_key);
                converter.setDateText(currency_abbr_en);
                converter.setInfo(currency_name_en);
                converter.setDetail(setting.getValue());
                converter.setExtra(currency_symbol_en);

                ExchangeRatesFragment.this.toPosition = position;
                ExchangeRatesFragment.this.outputString = "";
                refreshWarning();
            }
        });
        this.toRecycler.setAdapter(this.toAdapter);

        // Load data into the recyclers
        this.loadRates(fromPosition, toPosition);
    }

    /**
     * Builds a banner sized by the tablet flag, adds it to adContainer and starts loading. Results
     * go to an ExchangeRatesBannerListener that also receives the request.
     */
    private void loadAd() {
        final AdView adView = new AdView(Objects.requireNonNull(getActivity()));
        if(getActivity().getResources().getBoolean(R.bool.isTablet))
            adView.setAdSize(AdSize.LEADERBOARD);
        else
            adView.setAdSize(AdSize.LARGE_BANNER);

        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Add the ad dynamically
        if (this.adContainer.getChildCount() < 2) {
            this.adContainer.addView(adView);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Set ad listener with special handling
        adView.setAdListener(new ExchangeRatesBannerListener(this, adView, adRequest));
    }

    private void loadRates(int localFromIndex, int localToIndex) {
        // Load data into the recyclers
        FunctionViewModel rateModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(FunctionViewModel.class);
        rateModel.getItems().observe(this.lifecycleOwner, new Observer<List<Setting>>() {
            @Override
            public void onChanged(List<Setting> settings) {

                // Sort list alphabetically by key
                List<Setting> sortedSettings = new ArrayList<>(settings);
                Collections.sort(sortedSettings, new Comparator<Setting>() {
                    @Override
                    public int compare(Setting first, Setting second) {

                        return first.getConstant().compareTo(second.getConstant());
                    }
                });

                // From and To side
                fromAdapter.updateItems(getActivity(), sortedSettings, "Output_Fragment");
                toAdapter.updateItems(getActivity(), sortedSettings, "Output_Fragment");

                // Refreshed rates (stored under new ranks) reach the chosen pair by key
                for (Setting setting : sortedSettings) {
                    // Each key match rewrites that side's rank and rate, keeping canConvert and
                    // selectRates in step with the newest data.
                    if (setting.getConstant().equals(converter.getTitle())) {
                        converter.setScale(setting.getId());
                        converter.setNote(setting.getValue());
                    }
                    if (setting.getConstant().equals(converter.getTag())) {
                        converter.setOrder(setting.getId());
                        converter.setDetail(setting.getValue());
                    }
                }

                // Load converter and select the current positions
                selectRates(fromPosition, toPosition);
            }
        });

        // Redraws from the restored input and output without waiting for list data.
        this.updateDisplay(""); // Clear previous results!
    }

    @Override
    public void onListChosen(String identifier, ArrayList<String> userInsert, HistoryItem localConverter, boolean usesConstant) {
        String exceptionMessage = "";

        switch (identifier) {
            case "Use_Variable":
            case "Use_Locked_Variable":
                // Valid local/external selection returned
                if (userInsert.size() > 0) {
                    // The identifier alone decides the locked flag.
                    ExchangeRatesFragment.this.includesLockedVariable = identifier.equals("Use_Locked_Variable");
                    ExchangeRatesFragment.this.inputString = userInsert.get(0);
                    ExchangeRatesFragment.this.outputString = "";
                    updateDisplay("");
                } else {
                    // An empty selection is reported as an unknown failure.
                    exceptionMessage = "error_mess_unknown_fail";
                }

                break;

            case "Use_Recent":
                if (localConverter == null) {
                    exceptionMessage = "error_mess_invalid_converter_selected";
                } else {
                    // Update input with new converter and result text
                    ExchangeRatesFragment.this.outputString = ""; // Clear previous outcome
                    // A new HistoryItem is built from the entry's getters, so later swaps change
                    // this fragment's object and not the one the dialog passed in.
                    ExchangeRatesFragment.this.converter = new HistoryItem(localConverter.getIdentifier(), localConverter.getCountValue(), localConverter.getFormula(), localConverter.getResult(), localConverter.getScale(), localConverter.getTitle(),
                            localConverter.getDescription(), localConverter.getValue(), localConverter.getSubtitle(), localConverter.getNote(), localConverter.getOrder(), localConverter.getTag(), localConverter.getInfo(), localConverter.getDateText(), localConverter.getExtra(), localConverter.getDetail(), localConverter.getCreatedAt());
                    // Passing -1 for both sides makes selectRates find the positions from the new
                    // ranks.
                    selectRates(-1, -1);
                    ExchangeRatesFragment.this.canConvert();
                    ExchangeRatesFragment.this.refreshWarning();
                    ExchangeRatesFragment.this.updateDisplay("");
                }
                break;
        }

        // All calculation errors are sent to the user
        if (!exceptionMessage.equals("")) {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), exceptionMessage);
        }
    }

    @Override
    public void onSettingsReset(String identifier, CalculatorSettings specs, int adCounter, int accessBonus, int creditsRequired, int numberFormat, boolean rewardInterstitial) {
        String exceptionMessage = "";
        switch (identifier) {
            case "Calculate_Key":
                // Converts only when the returned specs have scientific mode on and the input is
                // convertible; otherwise an unknown error is reported.
                if (specs.getScientificMode() && canConvert()) {
                    // The fields are reset before converting, so a later save cannot resume a
                    // finished flow. The accessBonus parameter shadows the field and still carries
                    // the earned bonus.
                    this.accessBonus = -1; this.specs = null; this.creditsRequired = 0;
                    // A bonus of -1 converts at once, with no dialog.
                    if (accessBonus != -1) {
                        // Show Ad success dialog with reward amount and then convert
                        final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()));
                        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.popup_info_ad_finished);
                        dialog.setCanceledOnTouchOutside(false);

                        // customize dialog layout
                        Resources res = getActivity().getResources();
                        TextView introductionView = dialog.findViewById(R.id.introTV);
                        // rewardInterstitial picks the intro text, and numberFormat is the plural
                        // quantity.
                        if (rewardInterstitial)
                            introductionView.setText(res.getQuantityString(R.plurals.legacy_used, numberFormat));
                        else
                            introductionView.setText(res.getQuantityString(R.plurals.info_ad_finished, numberFormat));
                        TextView message = dialog.findViewById(R.id.messageTV);
                        String message_content;
                        // 0 means one-time access, 1 to 59 means minutes, and anything else means
                        // whole hours by integer division, e.g. 150 gives 2. Negative values other
                        // than -1 also reach the hours branch, giving 0.
                        if (accessBonus == 0)
                            message_content = res.getQuantityString(R.plurals.ads_finished_access_one_time, numberFormat);
                        else if (accessBonus > 0 && accessBonus < 60)
                            message_content = res.getQuantityString(R.plurals.ads_finished_access_minutes, numberFormat, accessBonus);
                        else {
                            int hours = accessBonus / 60;
                            if (numberFormat == 1) {
                                message_content = res.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                            } else
                                message_content = res.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                        }
                        message.setText(message_content);

                        // The conversion waits until the dialog is confirmed.
                        dialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remove dialog and return to calculator view
                                dialog.dismiss();
                                ExchangeRatesFragment.this.convertAmount();
                                // Record the currency pair in the recent list
                                ExchangeRatesFragment.addRecentRate(getActivity(), converter);
                            }
                        });
                        dialog.show();
                    } else {
                        this.convertAmount();
                        // Record the currency pair in the recent list
                        ExchangeRatesFragment.addRecentRate(getActivity(), this.converter);
                    }
                } else {
                    exceptionMessage = "error_mess_unknown_error";
                }

                break;
            case "Repeat_Key":
                // Clears the counters and starts the flow again from the beginning.
                this.adCounter = 0; this.accessBonus = -1; this.creditsRequired = 0;
                this.openRateDialog();
                break;
            case "Resume_Key":
                // If user wishes to continue set amount of ads
                this.adCounter = adCounter; this.accessBonus = accessBonus; this.creditsRequired = creditsRequired; this.specs = specs;
                // Request next ad
                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(getActivity(), "Fragment_ExchRates", adCounter, accessBonus, creditsRequired, specs);
                break;
            case "Cancel_Key":
                // Resetting fields to "default"
                this.adCounter = 0; this.accessBonus = -1; this.creditsRequired = 0; this.specs = null;
                break;
        }

        // All sub-routine errors are sent to the user
        if (!exceptionMessage.equals("")) {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), exceptionMessage);
        }
    }

    // Not used
    @Override
    public void onSettingsApplied(String identifier, CalculatorSettings specs, int adCounter, int accessBonus, int creditsRequired, int numberFormat, boolean rewardInterstitial) {
    }

    @Override
    public void onSettingsImported(String identifier, CalculatorSettings specs, int adCounter, int accessBonus, int creditsRequired, int numberFormat, boolean rewardInterstitial) {}
    @Override
    public void onSettingsExported(String identifier, CalculatorSettings specs, int adCounter, int accessBonus, int creditsRequired, int numberFormat, boolean rewardInterstitial) {}

    /**
     * Keeps at most the first three entries, so four incoming items lose the last one. They are
     * written as JSON under the key loadRecentRates reads.
     */
    public static void saveRecentRates(FragmentActivity activity, ArrayList<HistoryItem> newRecent) {
        // Store updated recently used currency exchanges again, at most three
        SharedPreferences.Editor editor = Objects.requireNonNull(activity).getSharedPreferences("Shared_Prefs_Exchange_Rates_Key", Context.MODE_PRIVATE).edit();

        ArrayList<HistoryItem> recent = new ArrayList<>();

        if(newRecent.size() > 3) {
            recent.add(newRecent.get(0));
            recent.add(newRecent.get(1));
            recent.add(newRecent.get(2));
        } else {
            recent.addAll(newRecent);
        }

        Gson gson = new Gson();
        String json = gson.toJson(recent);
        editor.putString("Recent_Exchange_Rate_Key", json);
        editor.apply();
    }

    /**
     * Uses the same SharedPreferences file as the recent pairs. Positions and flow counters are
     * not stored, so a fresh start finds the positions by rank.
     */
    private void saveState() {
        // HistoryItem entity
        SharedPreferences.Editor editor = Objects.requireNonNull(getActivity()).getSharedPreferences("Shared_Prefs_Exchange_Rates_Key", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(this.converter);
        editor.putString("Saved_Exchange_Rate_ConverterProduct_Key", json);
        // String data
        editor.putString("Exchange_Rate_Saved_Input_Key", this.inputString);
        editor.putString("Exchange_Rate_Saved_Result_Key", this.outputString);
        // Boolean flag (for locked variable!)
        editor.putBoolean("Includes_Locked_Variable", this.includesLockedVariable);

        // Save
        editor.apply();
    }

    /**
     * Needs an attached activity, which onCreate has. With nothing saved, the placeholder
     * converter has empty rates, so canConvert stays false until both currencies are picked.
     */
    private void restoreSavedState() {
        Type type = new TypeToken<HistoryItem>() {}.getType();
        SharedPreferences sp = Objects.requireNonNull(getActivity()).getSharedPreferences("Shared_Prefs_Exchange_Rates_Key", Context.MODE_PRIVATE);
        // Load string with decoded JSON
        Gson gson = new Gson();
        String gsonString = sp.getString("Saved_Exchange_Rate_ConverterProduct_Key", "");
        // No recorded value before
        if (!gsonString.equals("")) {
            this.converter = gson.fromJson(gsonString, type);
        } else
            this.converter = new HistoryItem("ID_Exchange_Rate", -1, "", "", -1, "", "", "", "", "", -1, "", "", "", "", "", "");

        this.inputString = sp.getString("Exchange_Rate_Saved_Input_Key", "");
        this.outputString = sp.getString("Exchange_Rate_Saved_Result_Key", "");
        this.includesLockedVariable = sp.getBoolean("Includes_Locked_Variable", false);
    }

    /**
     * Applies the positions to both adapters and scrolls to them. When both are -1, it first
     * derives them from the converter's ranks. It ends with refreshWarning, which redraws.
     */
    private void selectRates(int localFromPosition, int localToPosition) {
        List<Setting> allOptions = this.fromAdapter.getItems();

        // Treat any negative positions as unselected
        if (!(localFromPosition > -1 || localToPosition > -1)) {
            localFromPosition = -1;
            localToPosition = -1;
        }

        // Find the positions matching the converter's currency ranks
        if (localFromPosition == -1 && localToPosition == -1) {
            // A scale match sets the from position and an order match the to position. After two
            // matches the loop ends by setting i to the size. One item matching both ranks counts
            // twice. With no match, such as the placeholder's -1 ranks, both stay -1.
            int matches = 0;
            for (int i = 0; i < allOptions.size(); i++) {
                int thisRank = allOptions.get(i).getId();
                if (this.converter.getScale() == thisRank) {
                    matches++;
                    localFromPosition = i;
                }
                if (this.converter.getOrder() == thisRank) {
                    matches++;
                    localToPosition = i;
                }
                if (matches > 1) // Exit early
                    i = allOptions.size();
            }
        }

        // Load converter and select position for FROM side
        this.fromPosition = localFromPosition;
        this.fromAdapter.setSelectedPosition(localFromPosition);
        // An unselected side scrolls back to the top.
        if (localFromPosition > -1)
            this.fromRecycler.scrollToPosition(localFromPosition);
        else
            this.fromRecycler.scrollToPosition(0);

        // Load converter and select position for TO side
        this.toPosition = localToPosition;
        this.toAdapter.setSelectedPosition(localToPosition);
        if (localToPosition > -1)
            this.toRecycler.scrollToPosition(localToPosition);
        else
            this.toRecycler.scrollToPosition(0);

        this.refreshWarning();
    }

    /**
     * Requires non-empty input that does not end in "E", plus rate text on both sides; an input
     * such as "12E-" still passes.
     */
    private boolean canConvert() {
        // Check whether FROM and TO has input and all conditions are satisfied
        boolean result = true;

        if (this.inputString.equals("") || this.inputString.isEmpty() || this.inputString.endsWith("E")) {
            result = false;
        } else if (this.converter.getNote().equals("") || this.converter.getDetail().equals("")) {
            result = false;
        }

        return result;
    }

    /**
     * Shows both amounts with currency symbols. A non-empty argument replaces the output with that
     * message in red. An empty input clears the result and both views instead.
     */
    private void updateDisplay(String exceptionMessage) {
        // On clearing, complete the outcome field as well!
        if (this.inputString.equals("")) {
            this.outputString = "";
            this.fromUnitView.setText("");
            this.toUnitView.setText("");
        } else {
            // Format result, before appending units
            // Index 0: Numeric string value
            // Index 1: Flag indicating that number Format Exception occurred, or escape sequence found
            if (!this.outputString.equals("")) {
                // Rounding, scientific bounds, significance and exchange-rate rounding all come
                // from MainActivity settings. On success the formatted text replaces outputString,
                // so the memory key stores what is shown.
                final String[] calculationResult = TextFormatter.formatNumber(this.outputString, MainActivity.getRoundCalc(), MainActivity.getScientificLow(), MainActivity.getScientificHigh(), MainActivity.getDisplaySignificance(), MainActivity.getExchangeRateRounding());
                String formattedResult = calculationResult[0];

                // Validate calculation result
                if (calculationResult[1].equals("")) {
                    this.outputString = formattedResult;
                    this.includesLockedVariable = false;
                } else {
                    // When the formatter flags a problem, outputString is left as it was and an
                    // error is shown.
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_calc_not_possible");
                }
            }

            // Show the decimal separator chosen in the settings
            String displayInput;
            String displayOutput;
            // Only the display copies are converted; the stored strings keep their own separator.
            if (MainActivity.getDecimalSeparator()) { // Comma selected as separator
                displayInput = this.inputString.replace(".",",");
                displayOutput = this.outputString.replace(".",",");
            } else { // Decimal point selected as separator
                displayInput = this.inputString.replace(",",".");
                displayOutput = this.outputString.replace(",",".");
            }

            // Prefix the currency symbols
            String showingStringInputUnit = this.converter.getSubtitle() + " " + displayInput;
            String showingStringOutputUnit = this.converter.getExtra() + " " + displayOutput;

            // Set up small spannable string to mark exponential sequence
            SpannableString fromUnit = new SpannableString(showingStringInputUnit);
            // From the first "E" onward the text gets the display colour, setting the exponent
            // apart from the dimmer rest of the view.
            if (showingStringInputUnit.contains("E")) {
                int textColor = this.getResources().getColor(R.color.textColor_display, Objects.requireNonNull(getActivity()).getTheme());
                ForegroundColorSpan colorBase = new ForegroundColorSpan(textColor);
                fromUnit.setSpan(colorBase, showingStringInputUnit.indexOf("E"), fromUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set up small span to mark exponential sequence
            final SpannableString toUnit = new SpannableString(showingStringOutputUnit);
            if (showingStringOutputUnit.contains("E")) {
                int textColor = this.getResources().getColor(R.color.textColor_display, Objects.requireNonNull(getActivity()).getTheme());
                ForegroundColorSpan colorBase = new ForegroundColorSpan(textColor);
                toUnit.setSpan(colorBase, showingStringOutputUnit.indexOf("E"), toUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Error message shown instead of the result; "!" and "@" stand for "<" and ">"
            SpannableString altError;
            altError = new SpannableString("");
            if (!exceptionMessage.equals("")) {
                Typeface italicTypeface = ResourcesCompat.getFont(Objects.requireNonNull(getActivity()), R.font.josefin_sans_semibold_italic);
                altError = new SpannableString(Html.fromHtml(exceptionMessage.replace("!","<").replace("@",">")));
                TypefaceSpan altSpan = new TypefaceSpan(italicTypeface);
                altError.setSpan(altSpan, 0, altError.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Show on views
            // FROM
            this.fromUnitView.setText(fromUnit);
            // The input line is always dim; the output line is orange, or red while it shows an
            // error.
            int textColor = this.getResources().getColor(R.color.textColor_display_40light, Objects.requireNonNull(getActivity()).getTheme());
            this.fromUnitView.setTextColor(textColor);
            // TO
            if (exceptionMessage.equals("")) {
                this.toUnitView.setText(toUnit);
                textColor = this.getResources().getColor(R.color.textColor_acc_orange, getActivity().getTheme());
                this.toUnitView.setTextColor(textColor);
            } else {
                // While a message is passed, the computed result is not shown.
                this.toUnitView.setText(altError);
                textColor = this.getResources().getColor(R.color.textColor_red, getActivity().getTheme());
                this.toUnitView.setTextColor(textColor);
            }
        }
    }

    /**
     * Starts the ad or feature flow with fixed settings: rounding mode 1 and the degree and
     * scientific flags off. The result comes back through onSettingsReset.
     */
    private void openRateDialog() {
        // Start the conversion flow, if the input can be converted
        if (this.canConvert()) {
            // Reached only when canConvert passes; otherwise a tap on the result does nothing.
            CalculatorSettings localSpecs = CalculatorSettings.createDefault();
            localSpecs.setRoundingMode(1);
            localSpecs.setDegreeMode(false);
            localSpecs.setScientificMode(false);

            // The locked-variable flag travels with the request.
            this.adManager.startFeatureFlow(getActivity(), "Fragment_ExchRates", localSpecs, false, this.includesLockedVariable);
        }
    }

    /**
     * Identical non-empty rates on both sides trigger a warning and disable the result button. The
     * "&amp;" is HTML-escaped because updateDisplay renders the message as HTML.
     */
    private void refreshWarning() {
        // Warn, if rates identical
        String validateRate = this.converter.getNote();
        // Compares rate text rather than currencies: two currencies with the same stored rate also
        // warn, while "1.0" and "1" do not. Empty rates never warn.
        if (validateRate.equals(this.converter.getDetail()) && !validateRate.equals("")) {
            this.updateDisplay(this.converter.getValue() + " &amp; " + this.converter.getDateText() + " " + this.getResources().getString(R.string.warning_identical_values));
            this.resultView.setEnabled(false);
        } else {
            // Both branches redraw, so refreshWarning also serves callers as a redraw.
            this.updateDisplay("");
            this.resultView.setEnabled(true);
        }
    }

    /*
     * Convert amount to rate and currency selected
     */
    private void convertAmount() {
        // Any failure shows a parse error and leaves outputString unchanged. This includes a zero
        // from rate, where divide throws ArithmeticException, and an input like "12E-" that
        // BigDecimal rejects.
        String exceptionMessage = "";

        // Current state
        String fromRateText = this.converter.getNote();
        String toRateText = this.converter.getDetail();

        // Normalise the decimal separator
        this.inputString = this.inputString.replace(",", ".");

        try {
            // Calculate conversion based on rate values, with sufficient precision!
            BigDecimal fromRate = new BigDecimal(fromRateText);
            BigDecimal toRate = new BigDecimal(toRateText);
            // Rates are units per euro, so the conversion rate is the 'to' rate over the 'from' rate
            BigDecimal conversion_rate = toRate.divide(fromRate, 200, BigDecimal.ROUND_HALF_UP);
            conversion_rate = conversion_rate.stripTrailingZeros();
            BigDecimal inputValue = new BigDecimal(this.inputString);
            // Use plain String as result for BigDecimal with value 0 can be incorrectly show as scientific notation (e.g. 0E+3)
            this.outputString = inputValue.multiply(conversion_rate).setScale(200, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        } catch (Exception ex) {
            exceptionMessage = "error_mess_parser_fail_init_conv";
        }

        if (exceptionMessage.equals("")) {
            // updateDisplay formats the raw result before it is shown.
            ExchangeRatesFragment.this.updateDisplay("");
            // Store converter and selection for quick access
            ExchangeRatesFragment.this.addRecentRate(getActivity(), ExchangeRatesFragment.this.converter);
        } else {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), exceptionMessage);
        }
    }

    /**
     * Puts the new pair first and keeps an older entry only if both its from rank and its to rank
     * differ. Any entry sharing a side is therefore dropped: adding EUR→USD also removes EUR→GBP
     * and JPY→USD. saveRecentRates then trims the list to three.
     */
    public static void addRecentRate(FragmentActivity activity, HistoryItem input) {
        // Read recently used currency pairs
        ArrayList<HistoryItem> recent = loadRecentRates(activity);

        ArrayList<HistoryItem> updatedRecent = new ArrayList<>();
        updatedRecent.add(input); // Newest pair first

        if (recent.size() > 0) {
            int fromRank = input.getScale();
            int toRank = input.getOrder();

            for (int i = 0; i < recent.size(); i++) {
                HistoryItem item = recent.get(i);

                if (item.getScale() != fromRank && item.getOrder() != toRank) {
                    updatedRecent.add(item);
                }
            }
        }

        // Store updated recently used currency exchanges again
        saveRecentRates(activity, updatedRecent);
    }
}
