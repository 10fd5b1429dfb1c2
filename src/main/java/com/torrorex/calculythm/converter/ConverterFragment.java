/*
 * Unit converter screen: the user picks a category, then a from unit and a to unit from two lists,
 * and types a number on a keypad; a conversion writes the result next to the units. All selection
 * state lives in one HistoryItem, product. The list click handlers fill its from-unit fields
 * (scale, title, note, value, description) and its to-unit fields (order, tag, detail, dateText,
 * info), which convertInput, refreshWarning and the swap button then read. State survives through
 * two stores: the instance bundle written in onSaveInstanceState and read in onCreate, and
 * SharedPreferences written in saveState and read in loadSavedState; the last three conversions
 * are kept in SharedPreferences too. A conversion runs only when the rewarded-ad flow reports back
 * to onSettingsImported with Calculate_Key, while choices made in dialogs come back through
 * onListChosen.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.torrorex.calculythm.adapters.ConverterAdapter;
import com.torrorex.calculythm.adapters.ListEntry;
import com.torrorex.calculythm.calculation.UnitConverter;
import com.torrorex.calculythm.callbacks.ListCallback;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.callbacks.SettingsCallback;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.viewmodel.ConstantViewModel;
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ConverterFragment extends Fragment implements ListCallback, SettingsCallback {

    /**
     * Properties
     */
    private LifecycleOwner lifecycleOwner;

    private ListCallback dialogListener;
    /**
     * The hosting activity, cast in onCreate; the cast throws if that activity does not implement
     * RecordCallback.
     */
    private RecordCallback activityCallback;

    /**
     * resources and packageName are used with getIdentifier to turn stored string keys into texts,
     * so they must be set before any such lookup.
     */
    private Resources resources;
    private String packageName;

    private LinearLayout adLayout;
    /**
     * Package-private so AdLoadListener can swap this fallback text with the banner.
     */
    TextView noBannerTV;

    private TextView initialCategoryButtonTV, categoryButtonTV;
    private LinearLayout conversionLL, fromUnitLL, toUnitLL;
    private RecyclerView fromUnitRV, toUnitRV;
    private TextView fromUnitTV, toUnitTV;
    private View blankView, divider1View, divider2View, divider3View;
    private ImageView switchItemsIV;
    private TextView resultTV, memoryTV;

    /**
     * -1 stands for no category; on recreation it is replaced by the restored product's count
     * value.
     */
    private int categoryId;
    /**
     * Resource key of the current category, such as table_temperature. An empty value shows the
     * initial pick-a-category screen, and the keypad and memory key then ignore taps.
     */
    private String categoryConstant;
    /**
     * Holds both chosen units with their keys, factors, symbols and names; it is saved as JSON in
     * both the bundle and SharedPreferences.
     */
    private HistoryItem product;

    /**
     * Both adapters get the same unit list; only the row each one marks as selected differs.
     */
    private ConverterAdapter fromAdapter, toAdapter;

    /**
     * Rewarded-ad progress kept across recreation. onActivityCreated reads specs and adCounter to
     * decide whether to reopen the offer or the success dialog, and an accessBonus of -1 means no
     * bonus is pending.
     */
    private RewardedAdManager adDialogManager;
    private CalculatorSettings specs;
    private int adCounter, accessBonus, creditsRequired;

    /**
     * Typed number and last result. Keypad and memory input use '.', and updateDisplay switches to
     * ',' only in the displayed copies when that separator is set.
     */
    private String inputText, outputText;
    /**
     * True while the input came from a locked variable; it is passed to the unlock flow and
     * cleared when the input is emptied or a result is formatted.
     */
    private boolean includesLockedVariable;

    /**
     * Selected rows in the two lists, -1 when unknown; they are saved in the bundle so a recreated
     * view can mark the same rows without searching by id.
     */
    private int fromPosition, toPosition;

    /**
     * Counts memory taps so that every third tap repeats the hold-to-clear hint.
     */
    private int memoryPressCount;

    /**
     * Initialisation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        lifecycleOwner = getViewLifecycleOwner();
        return inflater.inflate(R.layout.fragment_converter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The callback was set in onCreate. Running onCreate first is required, otherwise this
        // call throws.
        activityCallback.onFlagsChanged(true, false, true);

        resources = getResources();
        // packageName must be set before setupUnitLists and the getIdentifier lookups further
        // down.
        packageName = Objects.requireNonNull(getActivity()).getPackageName();
        adLayout = requireView().findViewById(R.id.adLayout);

        noBannerTV = requireView().findViewById(R.id.noBannerTV);
        // Tapping the fallback text may show the rating prompt, and it always logs a feedback
        // event.
        noBannerTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPrompt.showRatingIfDue(Objects.requireNonNull(getActivity()), true);
                Bundle bundle = new Bundle();
                bundle.putString("feedback_type", "noBanner_click");
                FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity())).logEvent("user_initiated_feedback", bundle);
            }
        });

        // The category, variable and recent dialogs report back through onListChosen on this
        // fragment.
        dialogListener = this;
        CalcDialogs.initCategoryModel(getActivity(), lifecycleOwner, dialogListener);
        // showUnlockDialog uses this manager; with the fragment as event router, the ad flow
        // reports to onSettingsImported.
        adDialogManager = new RewardedAdManager();
        adDialogManager.setEventRouter(this);

        initialCategoryButtonTV = requireView().findViewById(R.id.initialCategoryButtonTV);
        categoryButtonTV = requireView().findViewById(R.id.categoryButtonTV);

        initialCategoryButtonTV.setOnClickListener(categoryClickListener);
        categoryButtonTV.setOnClickListener(categoryClickListener);

        conversionLL = requireView().findViewById(R.id.conversionLL);
        fromUnitLL = requireView().findViewById(R.id.fromUnitLL);
        fromUnitRV = requireView().findViewById(R.id.fromUnitRV);
        fromUnitTV = requireView().findViewById(R.id.fromUnitTV);
        toUnitLL = requireView().findViewById(R.id.toUnitLL);
        toUnitRV = requireView().findViewById(R.id.toUnitRV);
        toUnitTV = requireView().findViewById(R.id.toUnitTV);
        blankView = requireView().findViewById(R.id.blankView);
        divider1View = requireView().findViewById(R.id.divider1View);
        divider2View = requireView().findViewById(R.id.divider2View);
        divider3View = requireView().findViewById(R.id.divider3View);

        // Tapping either value text opens the output dialog, but only once both an input and a
        // result exist.
        fromUnitTV.setOnClickListener(unitClickListener);
        toUnitTV.setOnClickListener(unitClickListener);

        switchItemsIV = requireView().findViewById(R.id.switchItemsIV);
        switchItemsIV.setOnClickListener(switchClickListener);

        // Set basic clickListeners on digits
        requireView().findViewById(R.id.oneTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.twoTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.threeTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.fourTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.fiveTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.sixTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.sevenTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.eightTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.nineTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.zeroTV).setOnClickListener(digitClickListener);

        requireView().findViewById(R.id.posminTV).setOnClickListener(digitClickListener);
        requireView().findViewById(R.id.power10TV).setOnClickListener(digitClickListener);

        TextView digitTV = requireView().findViewById(R.id.digitTV);
        digitTV.setOnClickListener(digitClickListener);
        // The key shows the separator chosen in MainActivity, yet it always appends '.' to
        // inputText; see digitClickListener.
        if (MainActivity.getDecimalSeparator()) {
            digitTV.setText(",");
        } else {
            digitTV.setText(".");
        }

        requireView().findViewById(R.id.backspaceIV).setOnClickListener(backspaceClickListener);
        requireView().findViewById(R.id.clearTV).setOnClickListener(clearClickListener);

        memoryTV = requireView().findViewById(R.id.memoryTV);
        memoryTV.setOnClickListener(memoryClickListener);
        memoryTV.setOnLongClickListener(memoryLongClickListener);
        // A stored memory value switches the key to recall and shows the hold-to-clear hint each
        // time the view is created.
        if (!MainActivity.getMemoryString().equals("")) {
            memoryTV.setText(getString(R.string.memRecall));
            Toast toast = Toast.makeText(getActivity(),
                    getString(R.string.hold_clear_mem),
                    Toast.LENGTH_SHORT);
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();
        }

        requireView().findViewById(R.id.insertIV).setOnClickListener(insertClickListener);
        resultTV = requireView().findViewById(R.id.resultTV);
        resultTV.setOnClickListener(resultClickListener);

        // product, fromPosition and toPosition must already be restored by onCreate. Positions of -1
        // make updateSelection look the units up by id.
        setupUnitLists(product.getCountValue(), fromPosition, toPosition);
        refreshWarning();

        // The banner is requested only while the value from getSubscribed is earlier than the
        // current time in milliseconds; otherwise both the banner area and the fallback text are
        // hidden.
        if (MainActivity.getSubscribed() < System.currentTimeMillis()) {
            loadBannerAd();
        } else {
            noBannerTV.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
        }

        // Check for unlock dialogs
        if (specs != null && !specs.getDegreeMode() && isConvertible()) {
            if (specs.getScientificMode() && adCounter == 0) {
                showUnlockDialog();
            } else if (adCounter > 0) {
                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(getActivity(), "Fragment_Converter",
                        adCounter, accessBonus, creditsRequired, specs);
            }
        }

        // Logs this screen to analytics each time the view is set up.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Fragment_Converter", null);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Every field restored in onCreate is written here under the same keys. Renaming a key on one
        // side silently resets that state.
        savedInstanceState.putInt("Cat_ID_Key", categoryId);
        savedInstanceState.putString("Category_Constant_Key", categoryConstant);
        // product goes in as Gson JSON; onCreate parses it with a TypeToken for HistoryItem.
        savedInstanceState.putString("Saved_Converter_ConverterProduct_Key",
                new Gson().toJson(product));
        savedInstanceState.putInt("Saved_From_Position_Key", fromPosition);
        savedInstanceState.putInt("Saved_To_Position_Key", toPosition);

        // Rewarded Ad Mobs
        String tmpSpecs = "";
        if (specs != null) {
            tmpSpecs = new Gson().toJson(specs);
        }
        savedInstanceState.putString("Saved_Specs_Key", tmpSpecs);
        savedInstanceState.putInt("Saved_AdCounter_Key", adCounter);
        savedInstanceState.putInt("Saved_AccessBonus_Key", accessBonus);
        savedInstanceState.putInt("Credits_Required_Key", creditsRequired);
        savedInstanceState.putString("Input_String_Key", inputText);
        savedInstanceState.putString("Output_String_Key", outputText);
        savedInstanceState.putBoolean("Includes_Locked_Variable", includesLockedVariable);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCallback = (RecordCallback) getActivity();
        // A bundle means recreation, so state comes from it; without one, the previous session is
        // read from SharedPreferences.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getInt("Cat_ID_Key", -1);
            categoryConstant = savedInstanceState.getString("Category_Constant_Key", "ID_Conversion");
            Type histType = new TypeToken<HistoryItem>(){}.getType();

            Gson gson = new Gson();
            // An empty product string falls back to a product built from the separately saved
            // category id and key.
            String histString = savedInstanceState.getString("Saved_Converter_ConverterProduct_Key", "");
            if (!histString.equals("")) {
                product = gson.fromJson(histString, histType);
                // categoryId and categoryConstant are taken from the restored product and replace
                // the values read from their own keys.
                categoryId = product.getCountValue();
                categoryConstant = product.getFormula();
                // A product without a category key is replaced by a blank product for the same
                // categoryId.
                if (categoryConstant == null || categoryConstant.equals("") || categoryConstant.isEmpty()) {
                    product = new HistoryItem("ID_Conversion", categoryId,
                            categoryConstant, "", -1,
                            "", "", "", "", "",
                            -1, "", "", "", "",
                            "", "");
                }
            } else {
                // At this point product is still null whenever categoryId is above -1, so the
                // getFormula call below can only run when product has been set earlier.
                String tmpName = "";
                if (categoryId > -1) {
                    int tmpID = resources.getIdentifier(product.getFormula(), "string", packageName);
                    tmpName = resources.getString(tmpID);
                }
                product = new HistoryItem("ID_Conversion", categoryId,
                        categoryConstant, tmpName, -1,
                        "", "", "", "", "",
                        -1, "", "", "", "",
                        "", "");
            }
            // Missing positions default to -1, which makes updateSelection look the units up by
            // the ids stored in product.
            fromPosition = savedInstanceState.getInt("Saved_From_Position_Key", -1);
            toPosition = savedInstanceState.getInt("Saved_To_Position_Key", -1);

            String tempSpecString = savedInstanceState.getString("Saved_Specs_Key", "");
            if (!tempSpecString.equals("")) {
                // Non-empty JSON is parsed back into CalculatorSettings; an empty string leaves no
                // ad flow to resume.
                specs = new Gson().fromJson(tempSpecString, new TypeToken<CalculatorSettings>(){}.getType());
            } else {
                specs = null;
            }
            // Ad counters default to 0 when absent, which onActivityCreated reads as no progress.
            adCounter = savedInstanceState.getInt("Saved_AdCounter_Key", 0);
            accessBonus = savedInstanceState.getInt("Saved_AccessBonus_Key", 0);
            creditsRequired = savedInstanceState.getInt("Credits_Required_Key", 0);
            inputText = savedInstanceState.getString("Input_String_Key", "");
            outputText = savedInstanceState.getString("Output_String_Key", "");
            includesLockedVariable = savedInstanceState.getBoolean("Includes_Locked_Variable", false);
        } else {
            // Fresh start: positions of -1 make updateSelection find the rows from the unit ids in
            // the saved product.
            fromPosition = -1;
            toPosition = -1;
            memoryPressCount = 0;
            loadSavedState();
            // Without specs, onActivityCreated reopens no ad dialog.
            specs = null;
        }
    } // End onCreate

    @Override
    public void onPause() {
        super.onPause();
        // State is written on every pause so loadSavedState can restore it on the next fresh
        // start.
        saveState();
    }

    /**
     * Converts inputText from product's from unit to its to unit and writes outputText. Fuel
     * consumption and temperature go through UnitConverter, which returns a result and an error
     * key; every other category divides the from factor by the to factor and multiplies the input
     * by the ratio. Success refreshes the display and stores the pair as recent, and any failure
     * shows the error key in a dialog.
     */
    private void convertInput() {
        String inputUnit = product.getTitle();
        String outputUnit = product.getTag();
        String fromFactorText = product.getNote();
        String toFactorText = product.getDetail();

        String resultError = "error_mess_parser_fail_init_conv";
        // A comma becomes a dot so BigDecimal and UnitConverter can parse the number; inputText
        // keeps the dot form from here on.
        inputText = inputText.replace(",", ".");

        // Check to see whether conversion with factors is possible or if we must use custom functions
        if (categoryConstant.equals("table_fuel_consumption")) {
            // Special function for Fuel Consumption conversions
            String[] resultPair = UnitConverter.convertFuel(inputText, inputUnit, outputUnit);
            outputText = resultPair[0];
            resultError = resultPair[1];
        } else if (categoryConstant.equals("table_temperature")) {
            String[] resultPair = UnitConverter.convertTemperature(inputText, inputUnit, outputUnit);
            outputText = resultPair[0];
            resultError = resultPair[1];
        } else {
            // General factor based conversion
            resultError = "error_mess_parser_fail_init_conv";
            try {
                BigDecimal fromFactor = new BigDecimal(fromFactorText);
                BigDecimal toFactor = new BigDecimal(toFactorText);

                // Example: from factor 1000 and to factor 1 give 1000 at 200 decimals, stripped to
                // 1E+3, and an input of 2.5 prints as 2500. A to factor of zero throws
                // ArithmeticException, which the catch turns into the parser error.
                BigDecimal converter = fromFactor.divide(toFactor, 200, RoundingMode.HALF_UP);
                converter = converter.stripTrailingZeros();
                BigDecimal input = new BigDecimal(inputText);
                // The product is brought back to 200 places with HALF_UP and stripped, so
                // toPlainString prints no trailing zeros.
                BigDecimal result = input.multiply(converter).setScale(200, RoundingMode.HALF_UP).stripTrailingZeros();
                // The error is cleared only after every parse and operation succeeded, so any
                // exception above keeps the error key.
                resultError = "";

                outputText = result.toPlainString();
            } catch (Exception ignore) { }
        }

        if (resultError.equals("")) {
            updateDisplay("");
            // The converted unit pair goes to the front of the recent list.
            saveRecentConversion(getActivity(), product);
        } else {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), resultError);
        }
    }
    
    /**
     * Dialogs - Rewarded Ad
     */


    private void showUnlockDialog() {
        // Offer a rewarded ad before converting
        if (isConvertible()) {
            // This local specs shadows the field, which stays unchanged. A fresh default object
            // with one decimal place and both modes off starts the flow, and onSettingsImported
            // rejects a Calculate_Key result whose settings are not in scientific mode.
            CalculatorSettings specs = CalculatorSettings.createDefault();
            specs.setDecimalPlaces(1);
            specs.setDegreeMode(false);
            specs.setScientificMode(false);
            adDialogManager.startFeatureFlow(getActivity(), "Fragment_Converter", specs, false, includesLockedVariable);
        }
    }

    /**
     * Methods
     */
    private void refreshWarning() {
        // When both units have the same non-empty factor, a red notice replaces the result and the
        // result button is disabled, so no conversion is offered between such units. Two blank
        // factors, meaning no units are picked yet, count as no warning.
        boolean sameFactors = product.getNote().equals(product.getDetail());
        boolean blankFactors = product.getNote().equals("");
        if (sameFactors && !blankFactors) {
            // getValue and getDateText are the names of the "from" and "to" units. The literal
            // "&amp;" is decoded to "&" by Html.fromHtml in updateDisplay.
            String stringMessage = product.getValue() + " &amp; " + product.getDateText() + " " +
                    getResources().getString(R.string.warning_identical_values);
            updateDisplay(stringMessage);
            resultTV.setEnabled(false);
        } else {
            updateDisplay("");
            resultTV.setEnabled(true);
        }
    }

    /**
     * True only when a category is chosen, the input is not empty and does not end in a bare E,
     * and both units carry factors.
     */
    private boolean isConvertible() {
        boolean input = true;
        if (categoryConstant.equals("")) {
            input = false;
        } else if (inputText.equals("") || inputText.isEmpty()) {
            input = false;
        } else if (inputText.endsWith("E")) {
            input = false;
        } else if (product.getNote().equals("")) {
            input = false;
        } else if (product.getDetail().equals("")) {
            input = false;
        }

        return input;
    }

    /**
     * Builds both unit lists with their own adapters and click handlers, then lets
     * updateVisibility decide whether to fill them. A tap on a from row copies that unit's id,
     * key, factor, symbol and name into product's from fields, and a tap on a to row fills the to
     * fields the same way.
     */
    private void setupUnitLists(int categoryId, int fromRecord, int toRecord) {
        LinearLayoutManager fromLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager toLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        fromUnitRV.setLayoutManager(fromLayoutManager);
        fromUnitRV.setHasFixedSize(true);
        fromAdapter = new ConverterAdapter();
        fromAdapter.setOnItemClickListener(new ConverterAdapter.OnConverterClickListener() {
            @Override
            public void onItemClick(ListEntry item, int position) {
                product.setScale(item.getItemId());
                product.setTitle(item.getUnitKey());
                product.setNote(item.getUnitNote());
                product.setValue(item.getUnitSymbol());
                product.setDescription(item.getUnitName());
                fromPosition = position;
                // Clearing the result stops an old value from showing against the new unit pair
                // until the user converts again.
                outputText = "";
                refreshWarning();
            }
        });
        fromUnitRV.setAdapter(fromAdapter);
        toUnitRV.setLayoutManager(toLayoutManager);
        toUnitRV.setHasFixedSize(true);
        toAdapter = new ConverterAdapter();
        toAdapter.setOnItemClickListener(new ConverterAdapter.OnConverterClickListener() {
            @Override
            public void onItemClick(ListEntry item, int position) {
                product.setOrder(item.getItemId());
                product.setTag(item.getUnitKey());
                product.setDetail(item.getUnitNote());
                product.setDateText(item.getUnitSymbol());
                product.setInfo(item.getUnitName());
                toPosition = position;
                outputText = "";
                // The identical-factor check runs again after every unit change.
                refreshWarning();
            }
        });
        toUnitRV.setAdapter(toAdapter);
        updateVisibility(categoryId, fromRecord, toRecord);
    }

    /**
     * Creates a new AdView, sized by the isTablet resource, and starts a request whose
     * AdLoadListener swaps the banner and the fallback text.
     */
    private void loadBannerAd() {
        AdView bannerAdView = new AdView(Objects.requireNonNull(getActivity()));
        boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            bannerAdView.setAdSize(AdSize.LEADERBOARD);
        } else {
            bannerAdView.setAdSize(AdSize.LARGE_BANNER);
        }
        bannerAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        // A layout that already has two children gets no further view, so repeated calls do not
        // stack banners; the new AdView is still asked to load.
        if (adLayout.getChildCount() < 2) {
            adLayout.addView(bannerAdView);
        }
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequestBanner);
        bannerAdView.setAdListener(new AdLoadListener(this, bannerAdView, adRequestBanner));
    }

    /**
     * Observes the activity-scoped ConstantViewModel and asks it for the presets of product's
     * category. Each list it emits becomes ListEntry rows, sorted by unit name and given to both
     * adapters; after that the rows for fromID and toID are selected.
     */
    private void loadUnits(int fromID, int toID) {

        ConstantViewModel presetModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(ConstantViewModel.class);

        // The observer is tied to the view lifecycle so it detaches when the view is destroyed.
        // Because it lives on the activity-scoped model, the one an earlier call added is removed.
        presetModel.getResults().removeObservers(lifecycleOwner);
        presetModel.getResults().observe(lifecycleOwner, new Observer<List<Preset>>() {
            @Override
            public void onChanged(List<Preset> newEntries) {
                // Only for displaying items
                ArrayList<ListEntry> items = new ArrayList<>();
                for (Preset entry : newEntries) {

                    // Extract data from human friendly readable constants
                    int id = entry.getId();
                    int categoryID = entry.getCategoryId();
                    String categoryKey = entry.getCategoryName();
                    String unitKey = entry.getConverterName();
                    String unitFactor = entry.getConverterValue();

                    int categoryNameID = resources.getIdentifier(categoryKey, "string", packageName);
                    // getIdentifier yields 0 for a missing key and getString(0) then throws, so
                    // every preset needs its category string as well as key + "_name_main" and key
                    // + "_symbol_main" strings.
                    String categoryName = resources.getString(categoryNameID);

                    int nameID = resources.getIdentifier(unitKey + "_name_main", "string", packageName);
                    int symbolID = resources.getIdentifier(unitKey + "_symbol_main", "string", packageName);

                    String nameText = resources.getString(nameID);
                    String symbolText = resources.getString(symbolID);

                    // Add the unit entry
                    items.add(new ListEntry(id, categoryID, categoryKey, categoryName,
                            unitKey, nameText, symbolText, unitFactor));

                    // The sort runs after each add, so the final list is ordered by unit name, and
                    // Collections.sort keeps equal names in insertion order.
                    Collections.sort(items, new Comparator<ListEntry>() {
                        @Override
                        public int compare(ListEntry p1, ListEntry p2) {
                            return p1.getUnitName().compareTo(p2.getUnitName());
                        }
                    });
                }
                fromAdapter.updateItems(items, "Output_Converter");
                toAdapter.updateItems(items, "Output_Converter");

                // Selection waits until the adapters hold the new list, because updateSelection
                // reads fromAdapter's items.
                updateSelection(fromID, toID);
            }
        });
        // The category id given here selects which presets the model provides to the observer.
        presetModel.selectId(product.getCountValue());
    }

    /**
     * Puts newItem first and keeps an older entry only when both its from id (scale) and its to id
     * (order) differ from newItem's; saveRecentConversions then cuts the list to three. Example: a
     * new pair 5→7 with stored pairs 5→9, 2→7 and 3→4 keeps only 3→4 behind the new item.
     */
    public static void saveRecentConversion(FragmentActivity activity, HistoryItem newItem) {
        ArrayList<HistoryItem> tempItems = loadRecentConversions(activity);

        ArrayList<HistoryItem> items = new ArrayList<>();
        items.add(newItem);
        if (tempItems.size() > 0) {
            int fromId = newItem.getScale();
            int toId = newItem.getOrder();
            for (int i = 0; i < tempItems.size(); i++) {
                HistoryItem recentItem = tempItems.get(i);
                if (recentItem.getScale() != fromId && recentItem.getOrder() != toId) {
                    items.add(recentItem);
                }
            }
        }
        saveRecentConversions(activity, items);
    }

    /**
     * Reads the recent list as JSON from the converter preferences; when nothing is stored the
     * result is a new, empty list.
     */
    public static ArrayList<HistoryItem> loadRecentConversions(FragmentActivity activity) {
        SharedPreferences sharedPreferences =
                Objects.requireNonNull(activity).getSharedPreferences("Shared_Prefs_Converter_Key", Context.MODE_PRIVATE);
        ArrayList<HistoryItem> items = new ArrayList<>();
        Gson gson = new Gson();

        String jsonString = sharedPreferences.getString("Recent_Conversion_Key", "");

        if (!jsonString.equals("")) {
            Type type = new TypeToken<ArrayList<HistoryItem>>(){}.getType();

            ArrayList<HistoryItem> converterProducts = gson.fromJson(jsonString, type);
            items.addAll(converterProducts);
        }

        return items;
    }

    /**
     * Only the first three entries are written, so callers must put the newest entry first; three
     * or fewer are written unchanged.
     */
    public static void saveRecentConversions(FragmentActivity activity, ArrayList<HistoryItem> products) {
        SharedPreferences sharedPreferences =
                Objects.requireNonNull(activity).getSharedPreferences("Shared_Prefs_Converter_Key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();

        // Retain only 3 items
        ArrayList<HistoryItem> temps = new ArrayList<>();
        if (products.size() > 3) {
            temps.add(products.get(0));
            temps.add(products.get(1));
            temps.add(products.get(2));
        } else {
            temps.addAll(products);
        }

        String jsonValues = gson.toJson(temps);
        editor.putString("Recent_Conversion_Key", jsonValues);
        editor.apply();
    }

    /**
     * Restores the previous session on a fresh start. Missing keys give category -1 and an empty
     * categoryConstant, which updateVisibility shows as the initial pick-a-category screen.
     */
    private void loadSavedState() {
        Type type = new TypeToken<HistoryItem>(){}.getType();
        SharedPreferences sharedPreferences =
                Objects.requireNonNull(getActivity()).getSharedPreferences("Shared_Prefs_Converter_Key", Context.MODE_PRIVATE);
        categoryId = sharedPreferences.getInt("Converter_Recent_Category_ID_Key", -1);
        categoryConstant = sharedPreferences.getString("Converter_Recent_Category_Constant_Key", "");

        // Restore the saved product, falling back to an empty one
        Gson gson = new Gson();
        String histString = sharedPreferences.getString("Saved_Converter_ConverterProduct_Key", "");
        if (!histString.equals("")) {
            product = gson.fromJson(histString, type);

            // Unlike onCreate, categoryId and categoryConstant here come from their own keys and
            // not from the stored product.
            String savedConstant = product.getFormula();

            if (savedConstant == null || savedConstant.equals("") || savedConstant.isEmpty()) {
                product = new HistoryItem("ID_Conversion", categoryId,
                        categoryConstant, "",
                        -1, "", "", "",
                        "", "", -1,
                        "", "", "", "",
                        "", "");
            }
        } else {
            // With no stored product, a blank one with category -1 keeps the rest of the code from
            // meeting a null product.
            product = new HistoryItem("ID_Conversion", -1,
                    categoryConstant, "",
                    -1, "", "", "",
                    "", "", -1,
                    "", "", "", "",
                    "", "");
        }

        // Input, result and the locked flag come back exactly as saveState wrote them.
        inputText = sharedPreferences.getString("Converter_Saved_Input_Key", "");
        outputText = sharedPreferences.getString("Converter_Saved_Result_Key", "");
        includesLockedVariable = sharedPreferences.getBoolean("Includes_Locked_Variable", false);
    }

    /**
     * Writes the same keys loadSavedState reads; apply saves in the background, so this returns
     * before the data reaches disk.
     */
    private void saveState() {
        SharedPreferences sharedPreferences =
                Objects.requireNonNull(getActivity()).getSharedPreferences("Shared_Prefs_Converter_Key", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Converter_Recent_Category_ID_Key", categoryId);
        editor.putString("Converter_Recent_Category_Constant_Key", categoryConstant);

        Gson gson = new Gson();
        editor.putString("Saved_Converter_ConverterProduct_Key", gson.toJson(product));

        editor.putString("Converter_Saved_Input_Key", inputText);
        editor.putString("Converter_Saved_Result_Key", outputText);
        editor.putBoolean("Includes_Locked_Variable", includesLockedVariable);

        editor.apply();
    }

    /**
     * Marks and scrolls to the from and to rows. Positions passed in are used directly. When both
     * are -1 and the loaded list belongs to the current category, the rows are found by matching
     * product's scale and order against the item ids.
     */
    private void updateSelection(int fromRecord, int toRecord) {
        List<ListEntry> items = fromAdapter.getItems();

        // Unless at least one position is 0 or more, both are forced to -1, so values below -1
        // behave like -1.
        if (fromRecord > -1 || toRecord > -1) {
        } else {
            fromRecord = -1;
            toRecord = -1;
        }

        // items.get(0) needs a non-empty list; the id lookup runs only when the rows shown belong
        // to categoryConstant.
        if (fromRecord == -1 && toRecord == -1 && categoryConstant.equals(items.get(0).getCategoryKey())) {
            // Find the positions of the saved units
            int count = 0; // stops once both are found
            for (int i = 0; i < items.size(); i++) {
                int id = items.get(i).getItemId();
                if (product.getScale() == id) {
                    count++;
                    fromRecord = i;
                }
                if (product.getOrder() == id) {
                    count++;
                    toRecord = i;
                }
                // Moving i past the end leaves the loop once both ids have matched; if one row is
                // both from and to, count reaches 2 on that row.
                if (count > 1) {
                    i = items.size();
                }
            }
        }

        // A unit that was not found stays at -1, and that list scrolls back to its top.
        fromPosition = fromRecord;
        fromAdapter.setSelectedPosition(fromPosition);
        if (fromPosition > -1) {
            fromUnitRV.scrollToPosition(fromPosition);
        } else {
            fromUnitRV.scrollToPosition(0);
        }

        toPosition = toRecord;
        toAdapter.setSelectedPosition(toPosition);
        if (toPosition > -1) {
            toUnitRV.scrollToPosition(toPosition);
        } else {
            toUnitRV.scrollToPosition(0);
        }

        // The identical-factor check runs on the newly selected pair.
        refreshWarning();
    }

    /**
     * Shows inputText in fromUnitTV, and in toUnitTV either the formatted result or, when
     * appendHTMLString is not empty, that message. An empty input clears both views and
     * outputText. The result is formatted by TextFormatter using MainActivity's rounding and
     * notation limits; a formatting error keeps the old outputText and shows an error.
     */
    private void updateDisplay(String appendHTMLString) {
        if (inputText.equals("")) {
            outputText = "";
            fromUnitTV.setText("");
            toUnitTV.setText("");
        } else {
            if (!outputText.equals("")) {
                String[] resultPair = TextFormatter.formatNumber(outputText, MainActivity.getRoundCalc(),
                        MainActivity.getScientificLow(), MainActivity.getScientificHigh(),
                        MainActivity.getDisplaySignificance(), -1);
                String calcStr = resultPair[0];
                String calcError = resultPair[1];
                if (calcError.equals("")) {
                    // outputText now holds the formatted text, so swapping and storing to memory
                    // use that form.
                    outputText = calcStr;
                    includesLockedVariable = false;
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_calc_not_possible");
                }
            }

            String inputRaw, resultRaw;
            // Only the displayed copies switch separators; inputText and outputText stay
            // unchanged.
            if (MainActivity.getDecimalSeparator()) {
                inputRaw = inputText.replace(".", ",");
                resultRaw = outputText.replace(".", ",");
            } else {
                inputRaw = inputText.replace(",", ".");
                resultRaw = outputText.replace(",", ".");
            }

            SpannableString inputString, resultString, appendedHTML = new SpannableString("");

            inputString = new SpannableString(inputRaw);
            // The part from E to the end gets the textColor_display colour, which sets the
            // exponent apart from the digits before it.
            if (inputRaw.contains("E")) {
                ForegroundColorSpan theSpan = new ForegroundColorSpan(getResources().getColor(
                        R.color.textColor_display, Objects.requireNonNull(getActivity()).getTheme()));
                int end = inputString.length();
                inputString.setSpan(theSpan, inputRaw.indexOf("E"), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            resultString = new SpannableString(resultRaw);
            if (resultRaw.contains("E")) {
                ForegroundColorSpan theSpan = new ForegroundColorSpan(getResources().getColor(
                        R.color.textColor_display, Objects.requireNonNull(getActivity()).getTheme()));
                int end = resultString.length();
                resultString.setSpan(theSpan, resultRaw.indexOf("E"), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Optional HTML message shown in place of the result
            if (!appendHTMLString.equals("")) {
                Typeface italicTypeface = ResourcesCompat.getFont(Objects.requireNonNull(getActivity()), R.font.josefin_sans_semibold_italic);
                // '!' becomes '<' and '@' becomes '>' before parsing, so a message written as
                // !b@text!/b@ is shown in bold.
                String specialCharConverted = appendHTMLString.replace("!", "<").replace("@", ">");
                appendedHTML = new SpannableString(Html.fromHtml(specialCharConverted));
                // The whole message is set in the semibold italic font.
                appendedHTML.setSpan(new TypefaceSpan(italicTypeface), 0, appendedHTML.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            fromUnitTV.setText(inputString);
            fromUnitTV.setTextColor(getResources().getColor(R.color.textColor_display_40light,
                    Objects.requireNonNull(getActivity()).getTheme()));
            // Without a message the result shows in textColor_acc_orange; a message replaces it
            // and shows in textColor_red.
            if (appendHTMLString.equals("")) {
                toUnitTV.setText(resultString);
                toUnitTV.setTextColor(getResources().getColor(R.color.textColor_acc_orange, getActivity().getTheme()));
            } else {
                toUnitTV.setText(appendedHTML);
                toUnitTV.setTextColor(getResources().getColor(R.color.textColor_red, getActivity().getTheme()));
            }
        }
    }

    /**
     * Switches between the initial screen and the converter. With no category, only
     * initialCategoryButtonTV is visible, and everything else is INVISIBLE so the layout keeps its
     * space. With a category, the button shows the category name from product's formula key; an id
     * of 0 or more loads the units, while -1 fills both lists with one blank row.
     */
    private void updateVisibility(int id, int fromRecord, int toRecord) {
        if (categoryConstant.equals("") || categoryConstant.isEmpty()) {
            initialCategoryButtonTV.setVisibility(View.VISIBLE);
            categoryButtonTV.setVisibility(View.INVISIBLE);

            conversionLL.setVisibility(View.INVISIBLE);

            fromUnitLL.setVisibility(View.INVISIBLE);
            fromUnitRV.setVisibility(View.INVISIBLE);
            fromUnitTV.setVisibility(View.INVISIBLE);
            toUnitLL.setVisibility(View.INVISIBLE);
            toUnitRV.setVisibility(View.INVISIBLE);
            toUnitTV.setVisibility(View.INVISIBLE);
            blankView.setVisibility(View.INVISIBLE);
            divider1View.setVisibility(View.INVISIBLE);
            divider2View.setVisibility(View.INVISIBLE);
            divider3View.setVisibility(View.INVISIBLE);
            switchItemsIV.setVisibility(View.INVISIBLE);
        } else {
            initialCategoryButtonTV.setVisibility(View.GONE);
            categoryButtonTV.setVisibility(View.VISIBLE);

            conversionLL.setVisibility(View.VISIBLE);

            fromUnitLL.setVisibility(View.VISIBLE);
            fromUnitRV.setVisibility(View.VISIBLE);
            fromUnitTV.setVisibility(View.VISIBLE);
            toUnitLL.setVisibility(View.VISIBLE);
            toUnitRV.setVisibility(View.VISIBLE);
            toUnitTV.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.VISIBLE);
            divider1View.setVisibility(View.VISIBLE);
            divider2View.setVisibility(View.VISIBLE);
            divider3View.setVisibility(View.VISIBLE);
            switchItemsIV.setVisibility(View.VISIBLE);

            // product's formula must name a string resource, otherwise getString(0) throws.
            int resourceID = resources.getIdentifier(product.getFormula(), "string", packageName);
            String categoryText = resources.getString(resourceID);
            categoryButtonTV.setText(categoryText);
            categoryButtonTV.setEnabled(true);

            if (id > -1) {
                loadUnits(fromRecord, toRecord);
            } else {
                // A blank entry with id -1 fills each list when no category id is known.
                ListEntry entry = new ListEntry(-1, -1,
                        "", " ", "", " ", " ", "");

                ArrayList<ListEntry> items = new ArrayList<>();
                items.add(entry);
                fromAdapter.updateItems(items, "Output_Factor");
                toAdapter.updateItems(items, "Output_Factor");
            }
            updateDisplay("");

            // Log event
            Bundle bundle = new Bundle();
            bundle.putString("category_name", categoryText);
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()));
            // The event is logged each time the converter layout is shown for a category.
            analytics.logEvent("conv_converter_category", bundle);
        }
    }
    
    /**
     * Click Listeners
     */

    private final View.OnClickListener categoryClickListener = new View.OnClickListener() {
        // Opens the category picker with the stored recent conversions; the choice made there
        // comes back through onListChosen.
        @Override
        public void onClick(View view) {
            ArrayList<HistoryItem> recentItems = loadRecentConversions(getActivity());
            CalcDialogs.showConvertersIntro(false, recentItems, dialogListener);
        }
    };

    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        // Swaps product's from and to unit fields, the two positions and, when a result exists,
        // the input and the result. Example: input 2 with result 200 becomes input 200 with result
        // 2 for the reversed pair, with no new conversion needed.
        @Override
        public void onClick(View view) {
            // Swap the from and to units
            String fromSymbol = product.getValue();
            String fromKey = product.getTitle();
            int fromId = product.getScale();
            String fromName = product.getDescription();
            String fromFactor = product.getNote();
            String toSymbol = product.getDateText();
            String toKey = product.getTag();
            int toId = product.getOrder();
            String toName = product.getInfo();
            String toFactor = product.getDetail();

            product.setValue(toSymbol);
            product.setTitle(toKey);
            product.setScale(toId);
            product.setDescription(toName);
            product.setNote(toFactor);
            product.setDateText(fromSymbol);
            product.setTag(fromKey);
            product.setOrder(fromId);
            product.setInfo(fromName);
            product.setDetail(fromFactor);

            // Only switch values if a conversion has already happened
            if (!outputText.equals("")) {
                String tempStr = inputText;
                inputText = outputText;
                outputText = tempStr;
            }

            // Refresh the screen
            int temp = fromPosition;
            fromPosition = toPosition;
            toPosition = temp;
            // Both positions are passed on directly; if both were -1, updateSelection finds the
            // rows from the swapped ids instead.
            updateSelection(fromPosition, toPosition);
            updateDisplay("");
        }
    };

    private final View.OnClickListener digitClickListener = new View.OnClickListener() {
        // Maps the pressed key to a kind and a character, then edits inputText. Digits append. '.'
        // goes in once, only before any E and only after a number that parses. '-' toggles a
        // leading minus while there is no E, or follows a trailing E as the exponent sign. E is
        // added once, after a number that parses. Keys do nothing until a category is chosen.
        @Override
        public void onClick(View v) {

            String inputType = "";
            String char0 = "N/A";

            switch (v.getId()) {
                case R.id.oneTV:
                    inputType = "ID_Number";
                    char0 = "1";
                    break;
                case R.id.twoTV:
                    inputType = "ID_Number";
                    char0 = "2";
                    break;
                case R.id.threeTV:
                    inputType = "ID_Number";
                    char0 = "3";
                    break;
                case R.id.fourTV:
                    inputType = "ID_Number";
                    char0 = "4";
                    break;
                case R.id.fiveTV:
                    inputType = "ID_Number";
                    char0 = "5";
                    break;
                case R.id.sixTV:
                    inputType = "ID_Number";
                    char0 = "6";
                    break;
                case R.id.sevenTV:
                    inputType = "ID_Number";
                    char0 = "7";
                    break;
                case R.id.eightTV:
                    inputType = "ID_Number";
                    char0 = "8";
                    break;
                case R.id.nineTV:
                    inputType = "ID_Number";
                    char0 = "9";
                    break;
                case R.id.zeroTV:
                    inputType = "ID_Number";
                    char0 = "0";
                    break;
                case R.id.posminTV:
                    inputType = "ID_PosMin_";
                    char0 = "-";
                    break;
                case R.id.power10TV:
                    inputType = "ID_Scientific_Notation";
                    char0 = "E";
                    break;
                case R.id.digitTV:
                    inputType = "ID_Digit";
                    char0 = ".";
                    break;
            }

            boolean validNumber = false;
            try {
                String testStr = inputText;
                // For '12E' the test string becomes '12', which parses. An empty input or a bare
                // '-' does not parse, so neither '.' nor E can start the number.
                if (inputText.endsWith("E") || inputText.endsWith("E-")) {
                    testStr = inputText.replace("E", "").replace("E-", "");
                }
                Double.parseDouble(testStr);
                validNumber = true;
            } catch (Exception ignore) { }

            boolean noCategory = categoryConstant.equals("");

            if (noCategory) {
                // No category selected yet, ignore the input
            } else {
                switch (inputType) {
                    case "ID_Number":
                        inputText = inputText + char0;
                        break;
                    case "ID_Digit":
                        if (validNumber && !inputText.contains("E") && !inputText.contains(".")) {
                            inputText = inputText + char0;
                        }
                        break;
                    case "ID_PosMin_":
                        if (!inputText.contains("E") && !inputText.contains("-")) {
                            inputText = char0 + inputText;
                        } else if (!inputText.contains("E") && inputText.contains("-")) {
                            inputText = inputText.replace("-", "");
                        } else if (inputText.endsWith("E")) {
                            inputText = inputText + char0;
                        }
                        break;
                    case "ID_Scientific_Notation":
                        // Attach E to the input if a valid number has been selected already
                        if (validNumber && !inputText.contains("E")) {
                            inputText = inputText + char0;
                        }
                        break;
                }
                updateDisplay("");
            }
        }
    };

    private final View.OnClickListener backspaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deleting the last remaining character empties the input and also clears the
            // locked-variable flag; shorter edits keep the flag.
            if (inputText.length() > 1) {
                inputText = inputText.substring(0, inputText.length() - 1);
            } else {
                inputText = "";
                includesLockedVariable = false;
            }
            updateDisplay("");
        }
    };

    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens when the input is already empty, so the display is not redrawn.
            if (inputText.length() > 0) {
                inputText = "";
                includesLockedVariable = false;
                updateDisplay("");
            }
        }
    };

    private final View.OnClickListener memoryClickListener = new View.OnClickListener() {
        // With a stored memory value, a tap recalls it into the input; otherwise a tap stores the
        // current result, if there is one. Memory is read and written through MainActivity's
        // static accessors and is not kept in this fragment.
        @Override
        public void onClick(View view) {
            // Only when a category is selected
            if (!categoryConstant.equals("")) {
                memoryPressCount++;
                if (memoryPressCount == 3) {
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.hold_clear_mem),
                            Toast.LENGTH_SHORT);
                    TextView message = toast.getView().findViewById(android.R.id.message);
                    if (message != null) {
                        message.setGravity(Gravity.CENTER);
                    }
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();

                    // The counter restarts, so the hint shows again on the sixth tap, the ninth,
                    // and so on.
                    memoryPressCount = 0;
                }

                // Either set the memory or recalled the stored memory value
                if (!MainActivity.getMemoryString().equals("")) {
                    // Recall replaces the input and clears the result, so a new conversion is
                    // needed.
                    inputText = MainActivity.getMemoryString().replace(",", ".");
                    outputText = "";
                    includesLockedVariable = false;
                    updateDisplay("");
                } else {
                    if (!(outputText.equals("") || outputText.isEmpty())) {
                        // The value is stored with '.', the same form that recall puts back into
                        // inputText.
                        MainActivity.setMemoryString(outputText.replace(",", "."));
                        memoryTV.setText(getString(R.string.memRecall));

                        // Tell user about memory
                        Toast toast = Toast.makeText(getActivity(),
                                getString(R.string.hold_clear_mem),
                                Toast.LENGTH_SHORT);
                        TextView message = toast.getView().findViewById(android.R.id.message);
                        if (message != null) {
                            message.setGravity(Gravity.CENTER);
                        }
                        toast.setGravity(Gravity.CENTER, 0,0);
                        toast.show();
                    }
                }
            }
        }
    };

    private final View.OnLongClickListener memoryLongClickListener = new View.OnLongClickListener() {
        // Clears memory, resets the key label to memPlus and resets the tap counter; returning
        // true consumes the long press, so no click follows it.
        @Override
        public boolean onLongClick(View v) {
            MainActivity.setMemoryString("");
            memoryTV.setText(getString(R.string.memPlus));
            memoryPressCount = 0;

            Toast toast = Toast.makeText(getActivity(),
                    getString(R.string.mem_cleared),
                    Toast.LENGTH_SHORT);
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();

            return true;
        }
    };

    private final View.OnClickListener insertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalcDialogs.start(getActivity(), lifecycleOwner, "Dialog_Insert_Variable",
                    "", "", null,
                    null, dialogListener);
        }
    };

    private final View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fromUnitTV || v.getId() == R.id.toUnitTV) {
                if (!(inputText.equals("") || inputText.isEmpty()) && !(outputText.equals("") || outputText.isEmpty())) {
                    CalcDialogs.showConverterOutput(getActivity(), lifecycleOwner, inputText, outputText,
                            product, dialogListener);
                }
            }
        }
    };

    private final View.OnClickListener resultClickListener = new View.OnClickListener() {
        // The conversion does not run here; it waits for the ad flow to return Calculate_Key to
        // onSettingsImported.
        @Override
        public void onClick(View v) {
            showUnlockDialog();
        }
    };

    /**
     * List Callback
     */
    @Override
    public void onListChosen(String tag, ArrayList<String> values, HistoryItem myProduct, boolean goDegrees) {
        // Return parser results from popups (variable inserts and converters)
        String errorMessage = "error_mess_invalid_converter_selected";
        // Each handled case clears the invalid-converter key set above. An error is left only by
        // Select_Category without exactly three values, Use_Recent with a null product, or a
        // variable result with no values while a category is set.
        switch (tag) {
            case "Select_Category":
                // Set the Converter
                if (values.size() == 3) {
                    // The first value is the numeric category id and the second is its resource
                    // key.
                    int categoryID = Integer.parseInt(values.get(0));
                    categoryConstant = values.get(1);
                    // Picking the category already shown keeps the current units, input and
                    // result.
                    if (product.getCountValue() != categoryID) {
                        outputText = "";
                        int resourceID = resources.getIdentifier(categoryConstant, "string", packageName);
                        String categoryText = resources.getString(resourceID);
                        categoryButtonTV.setText(categoryText);
                        product = new HistoryItem("ID_Conversion", categoryID,
                                categoryConstant, categoryText,
                                -1, "", "", "", "", "",
                                -1, "", "", "", "",
                                "", "");
                        // The new category id makes updateVisibility load that category's units.
                        updateVisibility(categoryID, -1, -1);
                        updateDisplay("");
                    }
                    errorMessage = "";
                }
                break;
            case "Use_Variable":
            case "Use_Locked_Variable":
                errorMessage = "";
                if (!categoryConstant.equals("")) {
                    if (values.size() > 0) {
                        // The tag decides whether the input now counts as a locked variable; the
                        // old result is dropped.
                        includesLockedVariable = tag.equals("Use_Locked_Variable");
                        inputText = values.get(0);
                        outputText = "";
                        updateDisplay("");
                        Bundle bundle = new Bundle();
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()));
                        analytics.logEvent("converter_insert_var", bundle);
                    } else {
                        errorMessage = "error_mess_unknown_fail";
                    }
                }
                break;
            case "Use_Recent":
                if (myProduct != null) {
                    outputText = "";
                    categoryId = myProduct.getCountValue();
                    categoryConstant = myProduct.getFormula();
                    // The copy is built field by field into a new HistoryItem, which then becomes
                    // product.
                    product = new HistoryItem(myProduct.getIdentifier(), myProduct.getCountValue(),
                            myProduct.getFormula(), myProduct.getResult(), myProduct.getScale(),
                            myProduct.getTitle(), myProduct.getDescription(), myProduct.getValue(),
                            myProduct.getSubtitle(), myProduct.getNote(), myProduct.getOrder(),
                            myProduct.getTag(), myProduct.getInfo(), myProduct.getDateText(),
                            myProduct.getExtra(), myProduct.getDetail(), myProduct.getCreatedAt());

                    int resourceId = resources.getIdentifier(categoryConstant, "string", packageName);
                    String recentCategoryName = resources.getString(resourceId);
                    categoryButtonTV.setText(recentCategoryName);
                    // Positions of -1 let updateSelection find the recent entry's units by their
                    // stored ids.
                    updateVisibility(myProduct.getCountValue(), -1, -1);
                    isConvertible();
                    refreshWarning();
                    updateDisplay("");
                    errorMessage = "";
                }
                break;
            default:
                errorMessage = "";
                break;
        }

        if (!errorMessage.equals("")) {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), errorMessage);
        }
    }

    @Override
    public void onSettingsApplied(String tag, CalculatorSettings newSettings, int adCounter, int accessBonus, int creditsRequired, int toastType, boolean legacy) {
    }

    @Override
    public void onSettingsImported(String tag, CalculatorSettings newSettings, int adCounter, int accessBonus, int creditsRequired, int toastType, boolean legacy) {
        // Takes the outcome of the rewarded-ad flow by tag: Calculate_Key runs the conversion,
        // Repeat_Key restarts the offer, Resume_Key restores progress and reopens the success
        // dialog, and Cancel_Key resets progress.
        String errorMessage = "";
        switch (tag) {
            case "Calculate_Key":
                if (!newSettings.getScientificMode()) {
                    errorMessage = "error_mess_unknown_error";
                } else if (isConvertible()){
                    // Progress is reset before converting; with specs null, a recreated view
                    // reopens no ad dialog.
                    this.accessBonus = -1;
                    this.specs = null;
                    this.creditsRequired = 0;

                    // Notify the user a conversion will occur after the current window closes
                    if (accessBonus != -1) {
                        Dialog infoDialog = new Dialog(Objects.requireNonNull(getActivity()));
                        // The window is set up like the network warning: no dimming behind it, no
                        // background of its own, and no dismissal by touching outside.
                        Objects.requireNonNull(infoDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        infoDialog.setContentView(R.layout.popup_info_ad_finished);
                        infoDialog.setCanceledOnTouchOutside(false);

                        Resources resources = getActivity().getResources();

                        TextView introTV = infoDialog.findViewById(R.id.introTV);
                        if (legacy) {
                            // toastType is the quantity that picks the plural form of the intro
                            // text.
                            introTV.setText(resources.getQuantityString(R.plurals.legacy_used, toastType));
                        } else {
                            introTV.setText(resources.getQuantityString(R.plurals.info_ad_finished, toastType));
                        }

                        TextView messageTV = infoDialog.findViewById(R.id.messageTV);
                        String bonusString = "";
                        // accessBonus counts minutes: 0 means one-time access, 1 to 59 is shown in
                        // minutes, and 60 or more in whole hours, so 150 shows as 2 hours.
                        if (accessBonus == 0) {
                            // one time access
                            bonusString = resources.getQuantityString(R.plurals.ads_finished_access_one_time, toastType);
                        } else if (accessBonus > 0 && accessBonus < 60) {
                            // minute(s) access
                            bonusString = resources.getQuantityString(R.plurals.ads_finished_access_minutes,
                                    toastType, accessBonus);
                        } else {
                            // hour(s) access
                            int timeAccess = accessBonus / 60;

                            if (toastType == 1) {
                                bonusString = resources.getQuantityString(R.plurals.ads_finished_access_hours_single,
                                        timeAccess, timeAccess);
                            } else {
                                bonusString = resources.getQuantityString(R.plurals.ads_finished_access_hours_single,
                                        timeAccess, timeAccess);
                            }
                        }

                        messageTV.setText(bonusString);
                        infoDialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                infoDialog.dismiss();

                                // Start conversion
                                convertInput();
                                saveRecentConversion(getActivity(), product);
                            }
                        });

                        infoDialog.show();
                    } else {
                        // No extra information is required to be relayed back to the end user
                        convertInput();
                        saveRecentConversion(getActivity(), product);
                    }
                } else {
                    errorMessage = "error_mess_unknown_error";
                }
                break;
            case "Repeat_Key":
                // Repeat clears the counters and opens the offer again from the start.
                this.adCounter = 0;
                this.accessBonus = -1;
                this.creditsRequired = 0;
                showUnlockDialog();
                break;
            case "Resume_Key":
                // Resume a rewarded ad
                this.adCounter = adCounter;
                this.accessBonus = accessBonus;
                this.creditsRequired = creditsRequired;
                this.specs = newSettings;

                RewardedAdManager adManager = new RewardedAdManager();
                adManager.setEventRouter(this);
                adManager.showAdSuccessDialog(getActivity(), "Fragment_Converter",
                        adCounter, accessBonus, creditsRequired, specs);
                break;
            case "Cancel_Key":
                // Cancel drops all progress, so onActivityCreated reopens no ad dialog afterwards.
                this.adCounter = 0;
                this.accessBonus = -1;
                this.specs = null;
                this.creditsRequired = 0;
                break;
        }

        if (!errorMessage.equals("")) {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), errorMessage);
        }
    }

    @Override
    public void onSettingsReset(String tag, CalculatorSettings newSettings, int adCounter, int accessBonus, int creditsRequired, int adCreditsReductionAdd, boolean legacy) {
    }

    @Override
    public void onSettingsExported(String tag, CalculatorSettings settings, int adCounter, int accessBonus, int creditsRequired, int toastType, boolean legacy) {

    }

} // End of class
