/*
 * Builds the calculator's pop-up dialogs and sends each user choice back to the caller. The
 * dialogs cover output results, history actions, the insert menu with its variable, calculation,
 * converter and exchange-rate pickers, saving with overwrite warnings, and save-result toasts. The
 * entry points start, showActiveCalcOutput, showConverterOutput and initCategoryModel store the
 * activity, lifecycle owner and ListCallback in static fields, and every later dialog reads that
 * shared state, so one of them must run first. A choice is reported through
 * listCallback.onListChosen with a string action key plus a token list or a HistoryItem. Item
 * lists come from activity-scoped ViewModels observed with the stored owner, and the dialogs'
 * buttons and cancel listeners call removeObservers to detach them. itemType, set before a save or
 * picker dialog opens, decides whether later steps handle a saved calculation or a variable.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ConverterAdapter;
import com.torrorex.calculythm.adapters.CurrencyAdapter;
import com.torrorex.calculythm.adapters.HistoryAdapter;
import com.torrorex.calculythm.adapters.ListEntry;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.RecentConverterAdapter;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.callbacks.ListCallback;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.ExchangeRatesFragment;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.callback.LongConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.model.Tag;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.db.viewmodel.ConstantViewModel;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.FunctionViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.viewmodel.UnitViewModel;
import com.torrorex.calculythm.editor.HistoryItem;
import com.torrorex.calculythm.editor.ItemEditDialogs;
import com.torrorex.calculythm.editor.ItemEditor;
import com.torrorex.calculythm.editor.RewardedAdManager;
import com.torrorex.calculythm.editor.ShareHelper;
import com.torrorex.calculythm.editor.TextFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Every member is static, so only one set of dialog state exists at a time; starting a new flow
 * overwrites the fields left by the previous one, and an older dialog still on screen reads the
 * new values.
 */
public class CalcDialogs {

    // Shared state
    static FragmentActivity activity;
    /**
     * The receiver of every result. Each entry point replaces it, so a dialog reports to whichever
     * callback was stored most recently, not necessarily the one active when that dialog opened.
     */
    private static ListCallback listCallback;
    /**
     * Serves Formula rows (saved calculations). It is obtained from the activity's
     * ViewModelProvider, so every call with the same activity gets the same instance.
     */
    static FormulaViewModel subroutineViewModel;
    /**
     * Serves VariableEntity rows (saved variables) although its type is HistoryViewModel; count,
     * findAll, findById and insertWithId all work on variables.
     */
    static HistoryViewModel variableViewModel;
    /**
     * Set only in showConverterSelection. It serves Preset rows for the one converter category
     * picked with selectId.
     */
    private static ConstantViewModel factorViewModel;
    /**
     * Set only in showExchangeRateDialog. It serves the Setting rows listed as currencies on both
     * sides of the exchange-rate picker.
     */
    private static FunctionViewModel exchangeViewModel;
    /**
     * Set only in initCategoryModel. loadOutputList dereferences it for "Output_Category", so
     * initCategoryModel must run before showConvertersIntro.
     */
    private static UnitViewModel categoryViewModel;
    /**
     * Lifecycle owner for every observation made here. removeObservers also passes it to
     * removeObservers(owner) to drop the anonymous observers that loadOutputList and
     * loadExchangeList register.
     */
    static LifecycleOwner owner;
    /**
     * Stored by start for the insert flow; showHistoryDialog takes its own RecyclerView parameter
     * instead.
     */
    static RecyclerView recyclerView;
    /**
     * Rebuilt by start, and variableAdapter also by both output dialogs. The static observers push
     * new rows into whichever instance is current when the data changes.
     */
    static SavedCalculationAdapter variableAdapter, subroutineAdapter;
    /**
     * Display rows built from the database. showSaveDialog passes both lists to
     * ItemEditor.validateName, so they must be filled before the user types a name.
     */
    static ArrayList<ListItem> variableItems, subroutineItems;
    /**
     * The Formula list behind subroutineItems, replaced on each load or observer update.
     */
    static List<Formula> subroutines;
    /**
     * itemType is "", "ID_Subroutine" or "ID_Variable"; showSaveDialog and showSaveResultToast
     * branch on it. dialogName and enableSettings are kept from start for the insert flow.
     */
    static String itemType, dialogName, enableSettings;
    /**
     * The history entry handed to start.
     */
    static Session calculation;
    /**
     * The id of the item picked in a picker, or -1 when nothing is picked; each picker resets it
     * before showing its list.
     */
    private static int selectedId;
    /**
     * previousTokenType is returned by getPreviousTokenType. unitLabel and resultText are stored
     * for the output dialogs' click listeners, which read them when clicked.
     */
    private static String selectedName, previousTokenType, unitLabel, resultText;
    /**
     * When false, showActiveCalcOutput hides its save button.
     */
    private static boolean showSaveButton;
    /**
     * The converter item behind the current converter output, passed on to the copy and share
     * dialog.
     */
    private static HistoryItem converter;

    // Observers
    private static final Observer<List<Formula>> subroutinesObserver = new Observer<List<Formula>>() {
        @Override
        public void onChanged(List<Formula> subroutinesList) {
            // Only refreshes the cached lists and touches no adapter, so it is safe to attach from
            // the output dialogs, where subroutineAdapter may not have been built.
            subroutines = subroutinesList;
            subroutineItems = new ArrayList<>();
            for (Formula formula : subroutinesList) {
                // Each Formula becomes an "ID_Subroutine" row that carries its display strings,
                // result, linked ids and conversion flags.
                subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
            }
        }
    };
    /**
     * Does the same rebuild as subroutinesObserver, then pushes the rows into subroutineAdapter,
     * so that adapter must exist whenever this observer fires. removeObservers detaches it by
     * identity.
     */
    static final Observer<List<Formula>> subroutinesUpdateObserver = new Observer<List<Formula>>() {
        @Override
        public void onChanged(List<Formula> subroutinesList) {
            subroutines = subroutinesList;
            subroutineItems = new ArrayList<>();
            for (Formula formula : subroutinesList) {
                subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
            }
            subroutineAdapter.setItems(subroutineItems);
        }
    };
    /**
     * Rebuilds the variable rows and pushes them into variableAdapter. A variable has only a name
     * and a value, so the display strings and linked ids stay empty and both flags are false.
     */
    static final Observer<List<VariableEntity>> variablesObserver = new Observer<List<VariableEntity>>() {
        @Override
        public void onChanged(List<VariableEntity> variablesList) {
            variableItems = new ArrayList<>();
            for (VariableEntity variable : variablesList) {
                variableItems.add(new ListItem(variable.getId(), "ID_Variable", variable.getName(), "", "", variable.getValue(), "", "", false, false));
            }
            variableAdapter.setItems(variableItems);
        }
    };

    /**
     * Entry point of the insert flow. It stores the caller's context and editor state, builds
     * fresh adapters, binds both ViewModels to the activity, and then starts an asynchronous
     * count. The rest of the flow continues in VariableCountCallback once the count arrives.
     */
    public static void start(FragmentActivity mainActivity, LifecycleOwner lifecycleOwner, String dialogName,
                             String previousTokenType, String enableSettings, Session selectedItem,
                             RecyclerView mainRecyclerView, ListCallback listCb) {

        // Initialize
        listCallback = listCb;
        activity = mainActivity;
        owner = lifecycleOwner;
        // Cleared so that no save or picker type from an earlier flow carries over; the pickers
        // set it again before use.
        itemType = "";
        // The dialog name picks the dialog in VariableListCallback; the previous token type and
        // enableSettings are passed on to showInsertMenu.
        CalcDialogs.dialogName = dialogName;
        CalcDialogs.previousTokenType = previousTokenType;
        CalcDialogs.enableSettings = enableSettings;
        calculation = selectedItem;
        recyclerView = mainRecyclerView;

        // Each adapter is tagged with its item type and gets the value MainActivity reports for
        // that type.
        variableAdapter = new SavedCalculationAdapter(activity, "ID_Variable", MainActivity.getFreeTierVars());
        subroutineAdapter = new SavedCalculationAdapter(activity, "ID_Subroutine", MainActivity.getFreeTierCalcs());

        // Both providers are keyed on the activity, so these instances stay the same across calls
        // and are shared with other users of that activity.
        subroutineViewModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        variableViewModel = new ViewModelProvider(activity).get(HistoryViewModel.class);

        // Get calculations and variables numbers
        subroutineViewModel.count(new VariableCountCallback());
    }

    // Calculation Output
    static void openExchangeRates() { showExchangeRateDialog(); }

    /**
     * Shows the share, copy and save-as-variable menu for the current result. The saved
     * calculations and variables are loaded first, so that a save started from the menu validates
     * names against full lists.
     */
    public static void showActiveCalcOutput(FragmentActivity mainActivity, LifecycleOwner lifecycleOwner,
                                            String calcOutput, boolean saveButton, ListCallback listCb) {

        // Initialize
        listCallback = listCb;
        // Kept in a static field because the click listeners read resultText when they are
        // clicked, not when they are created.
        resultText = calcOutput;
        showSaveButton = saveButton;

        activity = mainActivity;
        owner = lifecycleOwner;

        // Set before the dialog opens, because the save dialog reached from here reads itemType to
        // treat the result as a variable.
        itemType = "ID_Variable";
        variableAdapter = new SavedCalculationAdapter(activity, "ID_Variable", MainActivity.getFreeTierVars());

        subroutineViewModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        variableViewModel = new ViewModelProvider(activity).get(HistoryViewModel.class);

        // Get calculations and variables numbers
        subroutineViewModel.count(new IntConsumer() {
            @Override
            public void accept(int subroutinesNumber) {
                // The two counts arrive through nested callbacks. The dialog is built only in the
                // innermost findAll callback, after subroutineItems and variableItems are filled.
                variableViewModel.count(new IntConsumer() {
                    @Override
                    public void accept(int variablesNumber) {
                        subroutineViewModel.fetchAll(new CalculationArrayConsumer() {
                            @Override
                            public void accept(Formula[] calculations) {
                                // Arrays.asList returns a fixed-size view of the array; copying it
                                // into an ArrayList makes subroutines a normal resizable list.
                                subroutines = new ArrayList<>(Arrays.asList(calculations));
                                subroutineItems = new ArrayList<>();
                                for (Formula formula : subroutines) {
                                    subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
                                }

                                variableViewModel.findAll(new FunctionArrayConsumer() {
                                    @Override
                                    public void accept(VariableEntity[] variables) {
                                        List<VariableEntity> variablesList = Arrays.asList(variables);
                                        variableItems = new ArrayList<>();
                                        for (VariableEntity variable : variablesList) {
                                            variableItems.add(new ListItem(variable.getId(), "ID_Variable", variable.getName(), "", "", variable.getValue(), "", "", false, false));
                                        }
                                        // Fills the adapter before the dialog exists, so a save
                                        // dialog opened from here starts with the current
                                        // variables.
                                        variableAdapter.setItems(variableItems);

                                        Bundle mainActivityBundle = new Bundle();
                                        // One analytics bundle serves all three buttons; each
                                        // click sets its own "action" value before logging
                                        // "active_calc_save_share".
                                        FirebaseAnalytics mainActivityAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(mainActivity));

                                        // Every dialog here uses the same window setup: the window
                                        // behind is not dimmed, and the window background is
                                        // transparent so only the layout's own drawable shows.
                                        Dialog activeCalcDialog = new Dialog(activity);
                                        Objects.requireNonNull(activeCalcDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                        activeCalcDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        activeCalcDialog.setContentView(R.layout.popup_active_calc_output);

                                        TextView shareButton = activeCalcDialog.findViewById(R.id.shareButtonTV);
                                        TextView saveResultButton = activeCalcDialog.findViewById(R.id.saveResultButtonTV);
                                        TextView copyButton = activeCalcDialog.findViewById(R.id.copyButtonTV);

                                        saveResultButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Saving does not call removeObservers, because the
                                                // save dialog opened next still relies on the item
                                                // lists and removes the observers itself on cancel.
                                                // The result is turned into a Session whose name is
                                                // the text with commas replaced by dots, so "1,5"
                                                // becomes "1.5", and showUseChoice is true.
                                                activeCalcDialog.dismiss();

                                                // Convert result to Session object
                                                Session calculation = new Session(null, resultText.replace(",", "."), "", "", "", "", false, false);

                                                // Save result as variable
                                                showSaveDialog(variableAdapter, calculation, true);
                                                mainActivityBundle.putString("action", "Save result as variable");
                                                mainActivityAnalytics.logEvent("active_calc_save_share", mainActivityBundle);
                                            }
                                        });

                                        // The button is only hidden after its listener is set, so
                                        // the hidden button keeps a working listener.
                                        if (!showSaveButton) saveResultButton.setVisibility(View.GONE);

                                        shareButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activeCalcDialog.dismiss();
                                                // Share and copy leave this flow, so the observers
                                                // attached below are removed right after the dialog
                                                // closes.
                                                removeObservers();

                                                // Open share menu
                                                ShareHelper.shareText(activity, resultText);
                                                mainActivityBundle.putString("action", "Share");
                                                mainActivityAnalytics.logEvent("active_calc_save_share", mainActivityBundle);
                                            }
                                        });

                                        copyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activeCalcDialog.dismiss();
                                                removeObservers();

                                                // Copy all
                                                ShareHelper.copyToClipboard(activity, "", resultText);
                                                mainActivityBundle.putString("action", "Copy to clipboard");
                                                mainActivityAnalytics.logEvent("active_calc_save_share", mainActivityBundle);
                                            }
                                        });

                                        // Back-key or outside-tap dismissal goes through this
                                        // listener, so that path also detaches the observers.
                                        activeCalcDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                removeObservers();
                                            }
                                        });

                                        // The observers are attached after show. LiveData delivers
                                        // its current value to each new observer, which rebuilds
                                        // the lists loaded above and keeps them current while the
                                        // dialog is open.
                                        activeCalcDialog.show();

                                        // Observe
                                        subroutineViewModel.getItems().observe(owner, subroutinesObserver);
                                        variableViewModel.getItems().observe(owner, variablesObserver);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the actions for one history entry. The entry's subtitle is the calculation text and
     * its name is the result, and an empty name means there is no result. The parameters share
     * their names with the static adapter and RecyclerView fields and hide them inside this
     * method, so the listeners use the passed objects.
     */
    static void showHistoryDialog(SavedCalculationAdapter subroutineAdapter, SavedCalculationAdapter variableAdapter,
                                  String selectedType, Session selectedItem, RecyclerView recyclerView) {

        // The list passed in must carry a HistoryAdapter, or this cast throws; its highlight is
        // cleared whenever an action is taken.
        HistoryAdapter historyAdapter = (HistoryAdapter) recyclerView.getAdapter();

        Dialog calcDetailsDialog = new Dialog(activity);
        Objects.requireNonNull(calcDetailsDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        calcDetailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calcDetailsDialog.setContentView(R.layout.popup_calc_history);

        TextView saveCalcResultButton = calcDetailsDialog.findViewById(R.id.saveCalcResultButtonTV);
        TextView saveCalcButton = calcDetailsDialog.findViewById(R.id.saveCalcButtonTV);
        TextView saveResultButton = calcDetailsDialog.findViewById(R.id.saveResultButtonTV);

        TextView useCalcResultButton = calcDetailsDialog.findViewById(R.id.useCalcResultButtonTV);
        TextView useCalcButton = calcDetailsDialog.findViewById(R.id.useCalcButtonTV);
        TextView useResultButton = calcDetailsDialog.findViewById(R.id.useResultButtonTV);

        TextView shareCalcResultButton = calcDetailsDialog.findViewById(R.id.shareCalcResultButtonTV);
        TextView shareCalcButton = calcDetailsDialog.findViewById(R.id.shareCalcButtonTV);
        TextView shareAllCalcButton = calcDetailsDialog.findViewById(R.id.shareAllCalcButtonTV);
        TextView shareResultButton = calcDetailsDialog.findViewById(R.id.shareResultButtonTV);

        TextView copyCalcResultButton = calcDetailsDialog.findViewById(R.id.copyCalcResultButtonTV);
        TextView copyCalcButton = calcDetailsDialog.findViewById(R.id.copyCalcButtonTV);
        TextView copyAllCalcButton = calcDetailsDialog.findViewById(R.id.copyAllCalcButtonTV);
        TextView copyResultButton = calcDetailsDialog.findViewById(R.id.copyResultButtonTV);

        // Only the four group buttons show at first; selectButtonListener reveals the sub-buttons
        // of the group that is tapped.
        saveCalcButton.setVisibility(View.GONE);
        saveResultButton.setVisibility(View.GONE);

        useCalcButton.setVisibility(View.GONE);
        useResultButton.setVisibility(View.GONE);

        shareCalcButton.setVisibility(View.GONE);
        shareAllCalcButton.setVisibility(View.GONE);
        shareResultButton.setVisibility(View.GONE);

        copyCalcButton.setVisibility(View.GONE);
        copyAllCalcButton.setVisibility(View.GONE);
        copyResultButton.setVisibility(View.GONE);

        // Decides whether the "use" group can be tapped, based on the token before the cursor.
        // Types not listed here leave the button in its layout state.
        switch (selectedType) {
            case "ID_Blank":
            case "ID_Bracket_Left":
            case "ID_Bracket_Right":
            case "ID_Conversion":
            case "ID_Exchange_Rate":
            case "ID_Operation":
            case "ID_PosMin_":
            case "ID_Science_Function":
            case "ID_PosMin_(":
                // After an empty position, an operator, an opening bracket, a function, a sign or
                // a conversion, a calculation can be inserted.
                useCalcResultButton.setEnabled(true);
                break;
            case "ID_Digit":
            case "ID_Number":
            case "ID_Reference":
            case "ID_Reference_Contains_PosMin":
            case "ID_Reference_Contains_Percent":
            case "ID_Reference_Contains_PosMin_Percent":
            case "ID_Scientific_Notation":
            case "ID_Contains_PosMin":
            case "ID_Contains_Percent":
            case "ID_Contains_PosMin_Percent":
            case ")_Operation_Percent":
            case "_Operation_Percent":
                // After a value, a reference, a closing bracket or a percent form, nothing can be
                // inserted, so the whole "use" group stays disabled.
                useCalcResultButton.setEnabled(false);
                break;
        }

        TextView calcNameWarning = calcDetailsDialog.findViewById(R.id.warningTV);
        // The warning shows for an entry without a result, which is also when every result-based
        // sub-button below stays hidden.
        if (selectedItem.getName().equals("")) calcNameWarning.setVisibility(View.VISIBLE);
        else calcNameWarning.setVisibility(View.GONE);

        // Works as a tab bar: a tap shows that group's sub-buttons, hides all the others and marks
        // only the tapped group button as selected.
        View.OnClickListener selectButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int id = view.getId();
                if (id == R.id.saveCalcResultButtonTV) {
                    saveCalcButton.setVisibility(View.VISIBLE);
                    // Saving the result as a variable is offered only when the entry has a result.
                    if (!selectedItem.getName().equals("")) saveResultButton.setVisibility(View.VISIBLE);
                    else saveResultButton.setVisibility(View.GONE);
                    useCalcButton.setVisibility(View.GONE);
                    useResultButton.setVisibility(View.GONE);
                    shareCalcButton.setVisibility(View.GONE);
                    shareAllCalcButton.setVisibility(View.GONE);
                    shareResultButton.setVisibility(View.GONE);
                    copyCalcButton.setVisibility(View.GONE);
                    copyAllCalcButton.setVisibility(View.GONE);
                    copyResultButton.setVisibility(View.GONE);

                    saveCalcResultButton.setSelected(true);
                    useCalcResultButton.setSelected(false);
                    shareCalcResultButton.setSelected(false);
                    copyCalcResultButton.setSelected(false);

                } else if (id == R.id.useCalcResultButtonTV) {
                    saveCalcButton.setVisibility(View.GONE);
                    saveResultButton.setVisibility(View.GONE);
                    useCalcButton.setVisibility(View.VISIBLE);
                    if (!selectedItem.getName().equals("")) useResultButton.setVisibility(View.VISIBLE);
                    else useResultButton.setVisibility(View.GONE);
                    shareCalcButton.setVisibility(View.GONE);
                    shareAllCalcButton.setVisibility(View.GONE);
                    shareResultButton.setVisibility(View.GONE);
                    copyCalcButton.setVisibility(View.GONE);
                    copyAllCalcButton.setVisibility(View.GONE);
                    copyResultButton.setVisibility(View.GONE);

                    saveCalcResultButton.setSelected(false);
                    useCalcResultButton.setSelected(true);
                    shareCalcResultButton.setSelected(false);
                    copyCalcResultButton.setSelected(false);

                } else if (id == R.id.shareCalcResultButtonTV) {
                    saveCalcButton.setVisibility(View.GONE);
                    saveResultButton.setVisibility(View.GONE);
                    useCalcButton.setVisibility(View.GONE);
                    useResultButton.setVisibility(View.GONE);
                    shareCalcButton.setVisibility(View.VISIBLE);
                    // The "calculation and result" and "result only" options both need a result,
                    // so they share this check.
                    if (!selectedItem.getName().equals("")) {
                        shareAllCalcButton.setVisibility(View.VISIBLE);
                        shareResultButton.setVisibility(View.VISIBLE);
                    } else {
                        shareAllCalcButton.setVisibility(View.GONE);
                        shareResultButton.setVisibility(View.GONE);
                    }
                    copyCalcButton.setVisibility(View.GONE);
                    copyAllCalcButton.setVisibility(View.GONE);
                    copyResultButton.setVisibility(View.GONE);

                    saveCalcResultButton.setSelected(false);
                    useCalcResultButton.setSelected(false);
                    shareCalcResultButton.setSelected(true);
                    copyCalcResultButton.setSelected(false);

                } else {
                    // Any other id reaches this branch; among the four buttons given this
                    // listener, that can only be the copy group.
                    saveCalcButton.setVisibility(View.GONE);
                    saveResultButton.setVisibility(View.GONE);
                    useCalcButton.setVisibility(View.GONE);
                    useResultButton.setVisibility(View.GONE);
                    shareCalcButton.setVisibility(View.GONE);
                    shareAllCalcButton.setVisibility(View.GONE);
                    shareResultButton.setVisibility(View.GONE);
                    copyCalcButton.setVisibility(View.VISIBLE);
                    if (!selectedItem.getName().equals("")) {
                        copyAllCalcButton.setVisibility(View.VISIBLE);
                        copyResultButton.setVisibility(View.VISIBLE);
                    } else {
                        copyAllCalcButton.setVisibility(View.GONE);
                        copyResultButton.setVisibility(View.GONE);
                    }

                    saveCalcResultButton.setSelected(false);
                    useCalcResultButton.setSelected(false);
                    shareCalcResultButton.setSelected(false);
                    copyCalcResultButton.setSelected(true);
                }
            }
        };

        saveCalcResultButton.setOnClickListener(selectButtonListener);
        useCalcResultButton.setOnClickListener(selectButtonListener);
        shareCalcResultButton.setOnClickListener(selectButtonListener);
        copyCalcResultButton.setOnClickListener(selectButtonListener);

        Bundle mainActivityBundle = new Bundle();
        FirebaseAnalytics mainActivityAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        // Save calculation and variable
        View.OnClickListener saveButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Does not remove the observers, because the save dialog opened next still uses
                // the item lists.
                calcDetailsDialog.dismiss();
                String action = "";

                // Clears the highlighted history row once the dialog closes with an action.
                historyAdapter.setSelectedPosition(RecyclerView.NO_POSITION);

                int id = view.getId();
                if (id == R.id.saveCalcButtonTV) {
                    // Must be set before showSaveDialog, which reads itemType for its title,
                    // validation and count key.
                    itemType = "ID_Subroutine";
                    // Open popup_save_var_calc selection menu
                    showSaveDialog(subroutineAdapter, selectedItem, false);
                    action = "Save calculation";
                } else {
                    // Any id other than the save-calculation button means the save-result button,
                    // so the result is saved as a variable.
                    itemType = "ID_Variable";
                    // Open popup_save_var_calc selection menu
                    showSaveDialog(variableAdapter, selectedItem, false);
                    action = "Save variable";
                }
                mainActivityBundle.putString("action", action);
                mainActivityAnalytics.logEvent("history_dialog", mainActivityBundle);
            }
        };

        saveCalcButton.setOnClickListener(saveButtonListener);
        saveResultButton.setOnClickListener(saveButtonListener);

        // Use calculation and variable
        View.OnClickListener useButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                calcDetailsDialog.dismiss();
                // The use actions end the flow, so the observers are removed before the callback
                // runs.
                removeObservers();
                String action = "";

                historyAdapter.setSelectedPosition(RecyclerView.NO_POSITION);

                int id = view.getId();
                if (id == R.id.useCalcButtonTV) {
                    // Ask how to use the calculation
                    showUseCalcConfirm(selectedItem.getItems(), false);
                    action = "Use calculation";
                } else {
                    // Use previous calculation's result only
                    ArrayList<String> selectedItemList = new ArrayList<>();
                    // Only the result text goes out; with the "Use_Variable" key it is inserted as
                    // a plain value, like a chosen variable.
                    selectedItemList.add(selectedItem.getName());
                    listCallback.onListChosen("Use_Variable", selectedItemList, null, false);
                    action = "Use variable";
                }
                mainActivityBundle.putString("action", action);
                mainActivityAnalytics.logEvent("history_dialog", mainActivityBundle);
            }
        };

        useCalcButton.setOnClickListener(useButtonListener);
        useResultButton.setOnClickListener(useButtonListener);

        // Share and copy
        View.OnClickListener summaryButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                calcDetailsDialog.dismiss();
                removeObservers();
                String action = "";

                historyAdapter.setSelectedPosition(RecyclerView.NO_POSITION);

                // calculationText holds the part that was picked; textToShare is what is sent. The
                // two differ only for the calculation-and-result options.
                String calculationText = "", textToShare = "";

                int id = view.getId();
                if (id == R.id.shareCalcButtonTV) {
                    // Share only the calculation
                    calculationText = selectedItem.getSubtitle();
                    textToShare = calculationText;
                    action = "Share calculation only";

                } else if (id == R.id.shareAllCalcButtonTV) {
                    // Share the calculation and result
                    calculationText = selectedItem.getSubtitle();
                    // Joins the calculation and the result with " = "; for example, subtitle "2+3"
                    // and name "5" give "2+3 = 5".
                    textToShare = calculationText + " = " + selectedItem.getName();
                    action = "Share calculation and result";

                } else if (id == R.id.shareResultButtonTV) {
                    // Share only the result
                    calculationText = selectedItem.getName();
                    textToShare = calculationText;
                    action = "Share result only";

                } else if (id == R.id.copyCalcButtonTV) {
                    // Copy only the calculation to clipboard
                    calculationText = selectedItem.getSubtitle();
                    textToShare = calculationText;
                    action = "Copy calculation only";
                    // Each copy option passes its own key string to copyToClipboard, next to the
                    // text.
                    ShareHelper.copyToClipboard(activity, "Copy_Calculation_Only_Key", textToShare);

                } else if (id == R.id.copyAllCalcButtonTV) {
                    // Copy the calculation and result to clipboard
                    calculationText = selectedItem.getSubtitle();
                    textToShare = calculationText + " = " + selectedItem.getName();
                    action = "Copy calculation and result";
                    ShareHelper.copyToClipboard(activity, "Copy_Calculation_And_Result_Key", textToShare);

                } else if (id == R.id.copyResultButtonTV) {
                    // Copy only the result to clipboard
                    calculationText = selectedItem.getName();
                    textToShare = calculationText;
                    action = "Copy result only";
                    ShareHelper.copyToClipboard(activity, "Copy_Calculation_Result_Key", textToShare);
                }

                // The share sheet opens after the branches for the three share ids only; the copy
                // branches have already written to the clipboard.
                if (id == R.id.shareCalcButtonTV || id == R.id.shareAllCalcButtonTV || id == R.id.shareResultButtonTV) ShareHelper.shareText(activity, textToShare);

                mainActivityBundle.putString("action", action);
                mainActivityAnalytics.logEvent("history_dialog", mainActivityBundle);
            }
        };

        shareCalcButton.setOnClickListener(summaryButtonListener);
        shareAllCalcButton.setOnClickListener(summaryButtonListener);
        shareResultButton.setOnClickListener(summaryButtonListener);
        copyCalcButton.setOnClickListener(summaryButtonListener);
        copyAllCalcButton.setOnClickListener(summaryButtonListener);
        copyResultButton.setOnClickListener(summaryButtonListener);

        // Back-key or outside-tap dismissal also detaches the observers.
        calcDetailsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeObservers();
            }
        });
        calcDetailsDialog.show();
    }

    // Converter POPUPs
    public static void showConverterOutput(FragmentActivity mainActivity, LifecycleOwner lifecycleOwner,
                                           String selectedUnit, String calcOutput, HistoryItem selectedConverter, ListCallback listCb) {

        // Initialize
        listCallback = listCb;

        // The caller's context is stored for the converter flow, with the same nested load as
        // showActiveCalcOutput; only the buttons differ.
        activity = mainActivity;
        owner = lifecycleOwner;

        // The listeners below read these fields when clicked: unitLabel is passed as the
        // selectedUnit of the copy and share dialog, and resultText is the converted value.
        unitLabel = selectedUnit;
        resultText = calcOutput;
        converter = selectedConverter;

        itemType = "ID_Variable";
        variableAdapter = new SavedCalculationAdapter(activity, "ID_Variable", MainActivity.getFreeTierVars());

        subroutineViewModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        variableViewModel = new ViewModelProvider(activity).get(HistoryViewModel.class);

        // Get calculations and variables numbers
        subroutineViewModel.count(new IntConsumer() {
            @Override
            public void accept(int subroutinesNumber) {
                // The dialog is built only in the innermost callback, after both item lists are
                // loaded, for the same reason as in showActiveCalcOutput.
                variableViewModel.count(new IntConsumer() {
                    @Override
                    public void accept(int variablesNumber) {
                        subroutineViewModel.fetchAll(new CalculationArrayConsumer() {
                            @Override
                            public void accept(Formula[] calculations) {
                                subroutines = new ArrayList<>(Arrays.asList(calculations));
                                subroutineItems = new ArrayList<>();
                                for (Formula formula : subroutines) {
                                    subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
                                }

                                variableViewModel.findAll(new FunctionArrayConsumer() {
                                    @Override
                                    public void accept(VariableEntity[] variables) {
                                        List<VariableEntity> variablesList = Arrays.asList(variables);
                                        variableItems = new ArrayList<>();
                                        for (VariableEntity variable : variablesList) {
                                            variableItems.add(new ListItem(variable.getId(), "ID_Variable", variable.getName(), "", "", variable.getValue(), "", "", false, false));
                                        }
                                        variableAdapter.setItems(variableItems);

                                        Bundle mainActivityBundle = new Bundle();
                                        FirebaseAnalytics mainActivityAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(mainActivity));

                                        Dialog activeCalcDialog = new Dialog(activity);
                                        Objects.requireNonNull(activeCalcDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                        activeCalcDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        activeCalcDialog.setContentView(R.layout.popup_active_calc_output);

                                        TextView shareButton = activeCalcDialog.findViewById(R.id.shareButtonTV);
                                        TextView saveResultButton = activeCalcDialog.findViewById(R.id.saveResultButtonTV);
                                        TextView copyButton = activeCalcDialog.findViewById(R.id.copyButtonTV);

                                        saveResultButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Saves the result as a variable with showUseChoice
                                                // false; commas become dots before the Session is
                                                // built, and the observers stay attached for the
                                                // save dialog.
                                                activeCalcDialog.dismiss();

                                                // Convert result to Session object
                                                Session calculation = new Session(null, resultText.replace(",", "."), "", "", "", "", false, false);

                                                // Save result as variable
                                                showSaveDialog(variableAdapter, calculation, false);
                                                mainActivityBundle.putString("action", "Save as variable");
                                                mainActivityAnalytics.logEvent("converter_save_share", mainActivityBundle);
                                            }
                                        });

                                        shareButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Share and copy both open showConversionCopyDialog,
                                                // where the user picks how much of the conversion
                                                // the text includes; the first argument decides
                                                // between clipboard and share sheet.
                                                activeCalcDialog.dismiss();
                                                removeObservers();

                                                // Open share menu
                                                showConversionCopyDialog(false, unitLabel, resultText, converter);
                                                mainActivityBundle.putString("action", "Share");
                                                mainActivityAnalytics.logEvent("converter_save_share", mainActivityBundle);
                                            }
                                        });

                                        copyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activeCalcDialog.dismiss();
                                                removeObservers();

                                                // Passes true, so the chosen text goes to the
                                                // clipboard instead of the share sheet.
                                                showConversionCopyDialog(true, unitLabel, resultText, converter);
                                                mainActivityBundle.putString("action", "Copy to clipboard");
                                                mainActivityAnalytics.logEvent("converter_save_share", mainActivityBundle);
                                            }
                                        });

                                        activeCalcDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                removeObservers();
                                            }
                                        });

                                        activeCalcDialog.show();

                                        // Observe
                                        subroutineViewModel.getItems().observe(owner, subroutinesObserver);
                                        variableViewModel.getItems().observe(owner, variablesObserver);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the converter categories and, when there are any, the recent converters. It reads the
     * static activity and categoryViewModel, so initCategoryModel or an entry point must have run
     * first. With insertConverter true a category opens showConverterSelection; otherwise the
     * category is reported with "Select_Category".
     */
    public static void showConvertersIntro(boolean insertConverter, ArrayList<HistoryItem> recentList, ListCallback listCb) {

        // Initialize
        ConverterAdapter converterCategoriesAdapter = new ConverterAdapter();
        RecentConverterAdapter recentConverterAdapter;

        // Stored before any listener is built, so all the listeners below report to this callback.
        listCallback = listCb;

        Dialog converterDialog = new Dialog(activity);
        Objects.requireNonNull(converterDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        converterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        converterDialog.setContentView(R.layout.popup_converters_intro);
        // Outside taps are ignored, so leaving goes through the cancel button or the back key,
        // which both remove the observers.
        converterDialog.setCanceledOnTouchOutside(false);

        // Initialize Views
        RecyclerView categoryRecyclerView = converterDialog.findViewById(R.id.categoriesRV);

        View recentDivider = converterDialog.findViewById(R.id.dividerRecent);
        TextView recentHeading = converterDialog.findViewById(R.id.recentTV);
        RecyclerView recentRecyclerView = converterDialog.findViewById(R.id.recentRV);

        // Recent converters
        if (recentList.size() > 0) {
            // The recent list, its divider and its heading are shown only when there is at least
            // one recent converter.
            recentConverterAdapter = new RecentConverterAdapter();

            RecentConverterAdapter.OnRecentConverterClickListener recentListener = new RecentConverterAdapter.OnRecentConverterClickListener() {
                @Override
                public void onItemClick(HistoryItem recentItem, int position) {

                    converterDialog.dismiss();
                    removeObservers();

                    // Moves the tapped item to the front and stores the new order; for example [A,
                    // B, C] with C tapped at position 2 becomes [C, A, B]. When the first item is
                    // tapped the order is unchanged, so nothing is saved.
                    if (position != 0) {
                        // If the selected item is not already the first recent item,
                        // move it from the current position to the beginning of the recent list.
                        ArrayList<HistoryItem> updatedList = new ArrayList<>();
                        updatedList.add(recentItem);

                        for (int i = 0; i < recentList.size(); i++) {
                            if (i != position) {
                                updatedList.add(recentList.get(i));
                            }
                        }

                        // Save result to recent list
                        ConverterFragment.saveRecentConversions(activity, updatedList);
                    }

                    // The recent item goes out whole; the key tells the caller whether to insert
                    // it into the calculation or use it directly.
                    if (insertConverter) listCallback.onListChosen("Insert_Converter", new ArrayList<>(), recentItem, false);
                    else listCallback.onListChosen("Use_Recent", new ArrayList<>(), recentItem, false);
                }
            };

            loadRecentList(recentList, recentRecyclerView, recentConverterAdapter, recentListener);

        } else {
            recentDivider.setVisibility(View.GONE);
            recentHeading.setVisibility(View.GONE);
            recentRecyclerView.setVisibility(View.GONE);
        }

        // Reset before the list appears; only a category tap sets it again.
        selectedId = -1;

        // Converter Category selection
        ConverterAdapter.OnConverterClickListener converterListener = new ConverterAdapter.OnConverterClickListener() {
            @Override
            public void onItemClick(ListEntry listEntry, int position) {

                selectedId = listEntry.getItemId();
                int id = listEntry.getCategoryId();

                // Entries with category id -1 do nothing when tapped.
                if (id != -1) {
                    if (insertConverter) {
                        // The intro is hidden, not dismissed, so showConverterSelection can show
                        // it again on cancel or dismiss it on insert.
                        converterDialog.hide();
                        showConverterSelection(id, converterDialog);

                    } else {
                        converterDialog.dismiss();
                        removeObservers();

                        ArrayList<String> selectedItemList = new ArrayList<>();
                        // The payload is [category id as text, category key, category name]; the
                        // caller relies on this order.
                        selectedItemList.add(String.valueOf(id));
                        selectedItemList.add(listEntry.getCategoryKey());
                        selectedItemList.add(listEntry.getCategoryName());
                        listCallback.onListChosen("Select_Category", selectedItemList, null, false);
                    }
                }
            }
        };

        // Loads the categories from categoryViewModel into the category list.
        loadOutputList("Output_Category", -1, categoryRecyclerView, converterCategoriesAdapter, converterListener);

        // The cancel button and the back key are the two ways out, and both detach the observers.
        converterDialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                converterDialog.dismiss();
                removeObservers();
            }
        });

        converterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeObservers();
            }
        });

        converterDialog.show();
    }

    /**
     * Lets the user pick a "from" and a "to" unit in one category and builds a conversion item
     * from them. Each side writes its own fields of converterSelection: the from side writes
     * scale, title, description, value and note, and the to side writes order, tag, info, dateText
     * and detail. Insert is enabled only for two different units whose notes differ.
     */
    private static void showConverterSelection(int tagId, Dialog introDialog) {

        Resources res = activity.getResources();

        // Initialize
        ConverterAdapter fromAdapter, toAdapter;
        fromAdapter = new ConverterAdapter();
        toAdapter = new ConverterAdapter();
        // The insert check below treats a scale or an order of -1 as a side that has not been
        // picked yet.
        HistoryItem converterSelection = new HistoryItem("ID_Conversion", -1, "", "", -1, "", "", "", "", "", -1, "", "", "", "", "", "");

        Dialog converterSelectionDialog = new Dialog(activity);
        Objects.requireNonNull(converterSelectionDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        converterSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        converterSelectionDialog.setContentView(R.layout.popup_converters_selection);
        converterSelectionDialog.setCanceledOnTouchOutside(false);

        //ViewModel
        factorViewModel = new ViewModelProvider(activity).get(ConstantViewModel.class);

        // Initialize Views
        TextView warningText = converterSelectionDialog.findViewById(R.id.warningTV);
        // The warning starts hidden and insert starts disabled, because no unit has been picked
        // yet.
        warningText.setVisibility(View.GONE);
        RecyclerView fromRecyclerView = converterSelectionDialog.findViewById(R.id.fromUnitRV);
        RecyclerView toRecyclerView = converterSelectionDialog.findViewById(R.id.toUnitRV);
        TextView insertIntoCalcButton = converterSelectionDialog.findViewById(R.id.insertButtonTV);

        insertIntoCalcButton.setEnabled(false);

        // Converter FROM Selection
        ConverterAdapter.OnConverterClickListener fromConverterListener = new ConverterAdapter.OnConverterClickListener() {
            @Override
            public void onItemClick(ListEntry listEntry, int position) {

                // Both sides also write the category id, key and name, so the last tap decides
                // these shared fields.
                converterSelection.setCount(listEntry.getCategoryId());
                converterSelection.setFormula(listEntry.getCategoryKey());
                converterSelection.setResult(listEntry.getCategoryName());
                converterSelection.setScale(listEntry.getItemId());
                converterSelection.setTitle(listEntry.getUnitKey());
                converterSelection.setDescription(listEntry.getUnitName());
                converterSelection.setValue(listEntry.getUnitSymbol());
                converterSelection.setNote(listEntry.getUnitNote());

                // Two units with the same non-empty note show a warning and block insert.
                // Otherwise insert needs both sides picked with different ids: from 4 and to 4
                // stays disabled, from 4 and to 7 enables it.
                if (converterSelection.getNote().equals(converterSelection.getDetail()) && !converterSelection.getNote().equals("")) {
                    // The "&amp;" turns into "&" once parsed, and every "!" and "@" is turned into
                    // "<" and ">", so tags written as "!sub@" become HTML markup before
                    // Html.fromHtml parses them.
                    String warning = converterSelection.getValue() + " &amp; " + converterSelection.getDateText() + " " + res.getString(R.string.warning_identical_values);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(Html.fromHtml(warning.replace("!", "<").replace("@", ">")));
                    insertIntoCalcButton.setEnabled(false);
                } else {
                    warningText.setVisibility(View.GONE);
                    // Enable 'Insert' button only if two different units are selected
                    if (converterSelection.getScale() == converterSelection.getOrder() || converterSelection.getScale() == -1 || converterSelection.getOrder() == -1)
                        insertIntoCalcButton.setEnabled(false);
                    else insertIntoCalcButton.setEnabled(true);
                }
            }
        };

        // Converter TO Selection
        ConverterAdapter.OnConverterClickListener toConverterListener = new ConverterAdapter.OnConverterClickListener() {
            @Override
            public void onItemClick(ListEntry listEntry, int position) {

                // The mirror of the from listener, writing the to-side fields. It runs the same
                // warning and enable check, so the result does not depend on which side is picked
                // last.
                converterSelection.setCount(listEntry.getCategoryId());
                converterSelection.setFormula(listEntry.getCategoryKey());
                converterSelection.setResult(listEntry.getCategoryName());
                converterSelection.setOrder(listEntry.getItemId());
                converterSelection.setTag(listEntry.getUnitKey());
                converterSelection.setInfo(listEntry.getUnitName());
                converterSelection.setDateText(listEntry.getUnitSymbol());
                converterSelection.setDetail(listEntry.getUnitNote());

                if (converterSelection.getNote().equals(converterSelection.getDetail()) && !converterSelection.getNote().equals("")) {
                    warningText.setVisibility(View.VISIBLE);
                    String warning = converterSelection.getValue() + " &amp; " + converterSelection.getDateText() + " " + res.getString(R.string.warning_identical_values);
                    warningText.setText(Html.fromHtml(warning.replace("!", "<").replace("@", ">")));
                    insertIntoCalcButton.setEnabled(false);
                } else {
                    warningText.setVisibility(View.GONE);
                    // Enable 'Insert' button only if two different units are selected
                    if (converterSelection.getScale() == converterSelection.getOrder() || converterSelection.getScale() == -1 || converterSelection.getOrder() == -1)
                        insertIntoCalcButton.setEnabled(false);
                    else insertIntoCalcButton.setEnabled(true);
                }
            }
        };

        // Both lists observe the same factorViewModel results for tagId, so they show the same
        // units, each with its own adapter and listener.
        loadOutputList("Output_Factor", tagId, fromRecyclerView, fromAdapter, fromConverterListener);
        loadOutputList("Output_Factor", tagId, toRecyclerView, toAdapter, toConverterListener);

        insertIntoCalcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the selection and the intro, then detaches all observers before the item
                // is stored and reported.
                introDialog.dismiss();
                converterSelectionDialog.dismiss();
                removeObservers();

                // Save result to recent list
                ConverterFragment.saveRecentConversion(activity, converterSelection);
                // The item goes to the caller after it has been saved to the recent list.
                listCallback.onListChosen("Insert_Converter", new ArrayList<>(), converterSelection, false);

                Bundle categoryBundle = new Bundle();
                // Logs the item's title field under "category_name".
                categoryBundle.putString("category_name", converterSelection.getTitle());
                FirebaseAnalytics.getInstance(Objects.requireNonNull(activity)).logEvent("calc_converter_category", categoryBundle);
            }
        });

        converterSelectionDialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back to the intro instead of closing the whole flow.
                converterSelectionDialog.dismiss();
                introDialog.show();
                removeObservers();
            }
        });

        // The back key leaves the same way as the cancel button.
        converterSelectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The back key goes back to the intro too.
                introDialog.show();
                removeObservers();
            }
        });

        converterSelectionDialog.show();
    }

    // Copy and Share dialog
    private static void showConversionCopyDialog(Boolean copyToClipboard, String selectedUnit, String calculationResult, HistoryItem selectedCalculation) {

        // Offers four versions of a conversion's text and sends the chosen one to the clipboard or
        // to the share sheet. The copyToClipboard Boolean is unboxed on each use, so it must not
        // be null.
        Resources resources = activity.getResources();

        Dialog conversionDialog = new Dialog(activity);
        Objects.requireNonNull(conversionDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        conversionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        conversionDialog.setContentView(R.layout.popup_converters_description);

        TextView resultOnly = conversionDialog.findViewById(R.id.resultOnlyButtonTV);
        TextView resultInclAbbr = conversionDialog.findViewById(R.id.resultAbbrButtonTV);
        TextView fullConvInclAbbr = conversionDialog.findViewById(R.id.fullAbbrButtonTV);
        TextView fullConvInclDesc = conversionDialog.findViewById(R.id.fullDescButtonTV);

        String textType;
        // The same four buttons serve both modes; their labels are format strings filled with the
        // copy or share word.
        if (copyToClipboard) textType = resources.getString(R.string.copy_text);
        else textType = resources.getString(R.string.share_text);

        resultOnly.setText(resources.getString(R.string.includeNone, textType));
        resultInclAbbr.setText(resources.getString(R.string.includeAbbr, textType));
        fullConvInclAbbr.setText(resources.getString(R.string.includeFullAbbr, textType));
        fullConvInclDesc.setText(resources.getString(R.string.includeFullDesc, textType));

        View.OnClickListener actionButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog closes before the text is built, and no observers are removed here
                // because the output dialog already removed them.
                conversionDialog.dismiss();
                String copyKey = "", selectedText = "";
                int id = view.getId();

                // Result only: the converted value is sent as it is, with no unit and no markup
                // stripping.
                if (id == R.id.resultOnlyButtonTV) {
                    // Share/copy conversion result only
                    selectedText = calculationResult;
                    copyKey = "Copy_Conversion_Result_Key";

                } else if (id == R.id.resultAbbrButtonTV) {
                    // Share/copy conversion result with the result unit abbreviation
                    selectedText = buildConversionText(id, selectedUnit, calculationResult, selectedCalculation);
                    copyKey = "Copy_Conversion_Result_Key";

                } else if (id == R.id.fullAbbrButtonTV || id == R.id.fullDescButtonTV) {
                    // Share/copy full conversion incl abbreviations or descriptions
                    selectedText = buildConversionText(id, selectedUnit, calculationResult, selectedCalculation);
                    copyKey = "Copy_Conversion_Full_Key";
                }

                // In copy mode the chosen key goes with the text; in share mode only the text is
                // used.
                if (copyToClipboard) ShareHelper.copyToClipboard(activity, copyKey, selectedText);
                else ShareHelper.shareText(activity, selectedText);
            }
        };

        resultOnly.setOnClickListener(actionButtonListener);
        resultInclAbbr.setOnClickListener(actionButtonListener);
        fullConvInclAbbr.setOnClickListener(actionButtonListener);
        fullConvInclDesc.setOnClickListener(actionButtonListener);

        conversionDialog.show();
    }

    /**
     * Builds the text for one of three copy or share options. Currency items put the unit before
     * the number and add the symbol; other units put it after. For a currency, source and target
     * are abbreviation plus symbol. Markup tags are then stripped and "~" becomes a space. Any id
     * other than the three below leaves an empty string before that pass.
     */
    private static String buildConversionText(int selectedOptionId, String selectedUnit, String resultText, HistoryItem calculation) {

        // Initialize
        String fullConvText = "",
                conversionType = calculation.getIdentifier(),
                sourceUnitText = conversionType.equals("ID_Exchange_Rate") ? calculation.getValue() + " " + calculation.getSubtitle() : calculation.getValue(),
                targetUnitText = conversionType.equals("ID_Exchange_Rate") ? calculation.getDateText() + " " + calculation.getExtra() : calculation.getDateText(),
                sourceUnitDesc = calculation.getDescription(),
                targetUnitDesc = calculation.getInfo();

        // Chooses the layout by the id of the tapped button.
        switch (selectedOptionId) {
            case R.id.resultAbbrButtonTV:
                // Include the output value (+result abbreviation)
                if (conversionType.equals("ID_Exchange_Rate")) {
                    // Result unit abbreviation before the value
                    fullConvText = targetUnitText + " " + resultText;
                } else {
                    // Result unit abbreviation after the value
                    fullConvText = resultText + " " + targetUnitText;
                }
                break;

            case R.id.fullAbbrButtonTV:
                // Include the input value, input unit, output value (+result abbreviation)

                if (conversionType.equals("ID_Exchange_Rate")) {
                    // For example, source "A a", input "10", target "B b" and result "9" give "A a
                    // 10 ▶ B b 9".
                    fullConvText = sourceUnitText + " " + selectedUnit + " \u25b6 " + targetUnitText + " " + resultText;
                } else {
                    // For example, input "2", source "m", result "6.56" and target "ft" give "2 m
                    // ▶ 6.56 ft".
                    fullConvText = selectedUnit + " " + sourceUnitText + " \u25b6 " + resultText + " " + targetUnitText;
                }
                break;

            case R.id.fullDescButtonTV:
                // Include the input value, input unit (+input unit description), output value (+result abbreviation and description)

                if (conversionType.equals("ID_Exchange_Rate")) {
                    // The descriptions are placed in front of each currency group, as in "Name A A
                    // a 10 ▶ Name B B b 9".
                    fullConvText = sourceUnitDesc + " " + sourceUnitText + " " + selectedUnit + " \u25b6 " + targetUnitDesc + " " + targetUnitText + " " + resultText;
                } else {
                    // Each unit's description follows its symbol, as in "2 m metre ▶ 6.56 ft
                    // foot".
                    fullConvText = selectedUnit + " " + sourceUnitText + " " + sourceUnitDesc + " \u25b6 " + resultText + " " + targetUnitText + " " + targetUnitDesc;
                }
                break;
        }

        // Remove markup tags
        fullConvText = fullConvText.replace("!sub@", "").replace("!/sub@", "").replace("!sup@", "").replace("!/sup@", "")
                .replace("!small@", "").replace("!/small@", "").replace("~", " ");

        // If no conversion
        if (selectedUnit.equals("")) fullConvText = resultText + " " + targetUnitText;

        // When selectedUnit is empty, whatever option was tapped, the result is the result text
        // followed by the target unit text; that line runs after the markup pass, so it is not
        // stripped.
        return fullConvText;
    }

    // Exchange Rate POPUPs
    private static void showExchangeRateDialog() {

        // Initialize
        Resources res = activity.getResources();
        // Needed to look up currency strings by name at runtime.
        String packageName = Objects.requireNonNull(activity).getPackageName();

        // Recent rates are read once when the dialog opens; the recent listener below reorders
        // this list.
        ArrayList<HistoryItem> listOfRecentItems = ExchangeRatesFragment.loadRecentRates(activity);

        CurrencyAdapter fromAdapter = new CurrencyAdapter();
        CurrencyAdapter toAdapter = new CurrencyAdapter();

        // Picking a side writes its fields on this item, following the same scale and order rules
        // as converterSelection.
        HistoryItem exchangeRateSelection = new HistoryItem("ID_Exchange_Rate", -1, "", "", -1,
                "", "", "", "", "", -1, "", "", "", "", "", "");

        Dialog exchangeRateDialog = new Dialog(activity);
        Objects.requireNonNull(exchangeRateDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        exchangeRateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        exchangeRateDialog.setContentView(R.layout.popup_exch_rate_selection);
        // Outside taps are ignored, so the dialog closes only through its buttons or the back key.
        exchangeRateDialog.setCanceledOnTouchOutside(false);

        //ViewModel
        exchangeViewModel = new ViewModelProvider(activity).get(FunctionViewModel.class);

        // Initialize Views
        TextView warningText = exchangeRateDialog.findViewById(R.id.warningTV);
        warningText.setVisibility(View.GONE);
        RecyclerView fromRecyclerView = exchangeRateDialog.findViewById(R.id.fromUnitRV);
        RecyclerView toRecyclerView = exchangeRateDialog.findViewById(R.id.toUnitRV);
        TextView insertIntoCalcButton = exchangeRateDialog.findViewById(R.id.insertButtonTV);

        // Insert starts disabled until two different currencies are picked.
        insertIntoCalcButton.setEnabled(false);

        // Currency Selection
        CurrencyAdapter.OnCurrencyClickListener fromCurrencyListener = new CurrencyAdapter.OnCurrencyClickListener() {
            @Override
            public void onItemClick(Setting listItem, int position) {

                // The currency name, abbreviation and symbol are looked up as string resources
                // named from this key. If a resource is missing, getIdentifier returns 0 and
                // getString throws Resources.NotFoundException, so all three resources must exist
                // for every key.
                String listItemTag = listItem.getConstant();

                // Get currency name
                int resId = res.getIdentifier(listItemTag + "_curr_name", "string", packageName);
                String currencyName = res.getString(resId);

                // Get currency abbreviation
                resId = res.getIdentifier(listItemTag + "_curr_abbr", "string", packageName);
                String currencyAbbreviation = res.getString(resId);

                // Get currency symbol
                resId = res.getIdentifier(listItemTag + "_curr_symbol", "string", packageName);
                String currencySymbol = res.getString(resId);

                // The from side writes scale, title, value (abbreviation), description (name),
                // note (the Setting's value) and subtitle (symbol); buildConversionText later
                // reads value and subtitle as the source text.
                exchangeRateSelection.setFormula("ID_Exchange_Rate");
                exchangeRateSelection.setScale(listItem.getId());
                exchangeRateSelection.setTitle(listItemTag);
                exchangeRateSelection.setValue(currencyAbbreviation);
                exchangeRateSelection.setDescription(currencyName);
                exchangeRateSelection.setNote(listItem.getValue());
                exchangeRateSelection.setSubtitle(currencySymbol);

                // Two currencies with the same non-empty value show a warning and block insert.
                // Otherwise insert needs both sides picked with different ids.
                if (exchangeRateSelection.getNote().equals(exchangeRateSelection.getDetail()) && !exchangeRateSelection.getNote().equals("")) {
                    warningText.setVisibility(View.VISIBLE);
                    String warning = exchangeRateSelection.getValue() + " &amp; " + exchangeRateSelection.getDateText() + " " + res.getString(R.string.warning_identical_values);
                    warningText.setText(Html.fromHtml(warning.replace("!", "<").replace("@", ">")));
                    insertIntoCalcButton.setEnabled(false);
                } else {
                    warningText.setVisibility(View.GONE);
                    // Enable 'Insert' button only if two different currencies are selected
                    if (exchangeRateSelection.getScale() == exchangeRateSelection.getOrder() || exchangeRateSelection.getScale() == -1 || exchangeRateSelection.getOrder() == -1)
                        insertIntoCalcButton.setEnabled(false);
                    else insertIntoCalcButton.setEnabled(true);
                }
            }
        };

        CurrencyAdapter.OnCurrencyClickListener toCurrencyListener = new CurrencyAdapter.OnCurrencyClickListener() {
            @Override
            public void onItemClick(Setting listItem, int position) {

                String listItemTag = listItem.getConstant();

                // Get currency name
                int resId = res.getIdentifier(listItemTag + "_curr_name", "string", packageName);
                String currencyName = res.getString(resId);

                // Get currency abbreviation
                resId = res.getIdentifier(listItemTag + "_curr_abbr", "string", packageName);
                String currencyAbbreviation = res.getString(resId);

                // Get currency symbol
                resId = res.getIdentifier(listItemTag + "_curr_symbol", "string", packageName);
                String currencySymbol = res.getString(resId);

                // The to side writes order, tag, dateText (abbreviation), info (name), detail
                // (value) and extra (symbol); buildConversionText reads dateText and extra as the
                // target text.
                exchangeRateSelection.setFormula("ID_Exchange_Rate");
                exchangeRateSelection.setOrder(listItem.getId());
                exchangeRateSelection.setTag(listItemTag);
                exchangeRateSelection.setDateText(currencyAbbreviation);
                exchangeRateSelection.setInfo(currencyName);
                exchangeRateSelection.setDetail(listItem.getValue());
                exchangeRateSelection.setExtra(currencySymbol);

                if (exchangeRateSelection.getNote().equals(exchangeRateSelection.getDetail()) && !exchangeRateSelection.getNote().equals("")) {
                    warningText.setVisibility(View.VISIBLE);
                    String warning = exchangeRateSelection.getValue() + " &amp; " + exchangeRateSelection.getDateText() + " " + res.getString(R.string.warning_identical_values);
                    warningText.setText(Html.fromHtml(warning.replace("!", "<").replace("@", ">")));
                    insertIntoCalcButton.setEnabled(false);
                } else {
                    warningText.setVisibility(View.GONE);
                    // Enable 'Insert' button only if two different currencies are selected
                    if (exchangeRateSelection.getScale() == exchangeRateSelection.getOrder() || exchangeRateSelection.getScale() == -1 || exchangeRateSelection.getOrder() == -1)
                        insertIntoCalcButton.setEnabled(false);
                    else insertIntoCalcButton.setEnabled(true);
                }
            }
        };

        // Both sides observe the same exchangeViewModel list, each with its own adapter.
        loadExchangeList(fromRecyclerView, fromAdapter, fromCurrencyListener);
        loadExchangeList(toRecyclerView, toAdapter, toCurrencyListener);

        // Recent exchange rates
        RecentConverterAdapter recentConverterAdapter;

        View recentDivider = exchangeRateDialog.findViewById(R.id.dividerRecent);
        TextView recentHeading = exchangeRateDialog.findViewById(R.id.recentTV);
        RecyclerView recentRecyclerView = exchangeRateDialog.findViewById(R.id.recentRV);

        // When there are no recent rates, the divider, heading and list are hidden.
        if (listOfRecentItems.size() > 0) {
            recentConverterAdapter = new RecentConverterAdapter();

            RecentConverterAdapter.OnRecentConverterClickListener recentListener = new RecentConverterAdapter.OnRecentConverterClickListener() {
                @Override
                public void onItemClick(HistoryItem recentItem, int position) {

                    exchangeRateDialog.dismiss();
                    removeObservers();

                    // Moves the tapped rate to the front, as the converter intro does, and saves
                    // only when the order changes.
                    if (position != 0) {
                        // If the selected item is not already the first recent item,
                        // move it from the current position to the beginning of the recent list.
                        ArrayList<HistoryItem> updatedList = new ArrayList<>();
                        updatedList.add(recentItem);

                        for (int i = 0; i < listOfRecentItems.size(); i++) {
                            if (i != position) {
                                updatedList.add(listOfRecentItems.get(i));
                            }
                        }

                        ExchangeRatesFragment.saveRecentRates(activity, updatedList);
                    }

                    // Recent rates use the same "Insert_Exchange_Rate" key as a new selection.
                    listCallback.onListChosen("Insert_Exchange_Rate", new ArrayList<>(), recentItem, false);
                }
            };

            loadRecentList(listOfRecentItems, recentRecyclerView, recentConverterAdapter, recentListener);

        } else {
            recentDivider.setVisibility(View.GONE);
            recentHeading.setVisibility(View.GONE);
            recentRecyclerView.setVisibility(View.GONE);
        }

        insertIntoCalcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Observers are detached before the rate is added to the recent list and reported.
                exchangeRateDialog.dismiss();
                removeObservers();

                // Save result to recent list
                ExchangeRatesFragment.addRecentRate(activity, exchangeRateSelection);
                listCallback.onListChosen("Insert_Exchange_Rate", new ArrayList<>(), exchangeRateSelection, false);
            }
        });

        // Cancel closes the dialog and detaches the observers without reporting anything.
        exchangeRateDialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeRateDialog.dismiss();
                removeObservers();
            }
        });

        exchangeRateDialog.show();
    }

    // Data updaters
    private static void loadOutputList(String outputItem, int converterCategory, RecyclerView categoryRecyclerView, ConverterAdapter converterCategoriesAdapter, ConverterAdapter.OnConverterClickListener categoryListener) {

        // Binds a ConverterAdapter to a RecyclerView and fills it from a ViewModel.
        // "Output_Category" lists the categories from categoryViewModel and ignores
        // converterCategory; "Output_Factor" lists the units of converterCategory from
        // factorViewModel. Any other outputItem only sets up the view.
        Resources res = activity.getResources();
        String packageName = activity.getPackageName();

        // This observer and the factor one are anonymous, so removeObservers can detach them only
        // through removeObservers(owner).
        if (outputItem.equals("Output_Category")) {
            categoryViewModel.getItems().observe(owner, new Observer<List<Tag>>() {
                @Override
                public void onChanged(List<Tag> tagList) {
                    ArrayList<ListEntry> entriesList = new ArrayList<>();

                    for (Tag tag : tagList) {
                        int categoryId = tag.getId();
                        String categoryKey = tag.getName();

                        // These four keys are skipped, so they never appear as converter
                        // categories.
                        if (categoryKey.equals("table_calculations") || categoryKey.equals("table_exchange_rates") ||
                                categoryKey.equals("table_variables") || categoryKey.equals("table_history")) continue;

                        // Each category key must also name a string resource, or getString throws.
                        int resId = res.getIdentifier(categoryKey, "string", packageName);
                        String displayName = res.getString(resId);

                        // Category rows have item id -1 and no unit fields.
                        entriesList.add(new ListEntry(-1, categoryId, categoryKey, displayName, "", "", "", ""));
                        // The list is sorted again after each add, so by the end of the loop it is
                        // ordered by display name.
                        Collections.sort(entriesList, new Comparator<ListEntry>() {
                            @Override
                            public int compare(ListEntry item1, ListEntry item2) {
                                return item1.getCategoryName().compareTo(item2.getCategoryName());
                            }
                        });
                    }
                    // The mode string passed to updateItems tells the adapter which kind of row it
                    // gets.
                    converterCategoriesAdapter.updateItems(entriesList, "Output_Category");
                }
            });

        } else if (outputItem.equals("Output_Factor")) {

            // Each Preset becomes a unit row. Its unit key needs "_name_main" and "_symbol_main"
            // string resources, and its category key needs a string resource.
            factorViewModel.getResults().observe(owner, new Observer<List<Preset>>() {
                @Override
                public void onChanged(List<Preset> presets) {
                    ArrayList<ListEntry> entriesList = new ArrayList<>();

                    for (Preset preset : presets) {
                        int itemId = preset.getId();
                        int categoryId = preset.getCategoryId();
                        String categoryKey = preset.getCategoryName();
                        String unitKey = preset.getConverterName();
                        String factor = preset.getConverterValue();

                        // Get converter category name
                        int resId = res.getIdentifier(categoryKey, "string", packageName);
                        String categoryTitle = res.getString(resId);

                        // Get unit name
                        resId = res.getIdentifier(unitKey + "_name_main", "string", packageName);
                        String unitName = res.getString(resId);

                        // Get unit symbol
                        resId = res.getIdentifier(unitKey + "_symbol_main", "string", packageName);
                        String unitSymbol = res.getString(resId);

                        // The converter value goes into the last field; the selection listeners
                        // read it back as the unit note.
                        entriesList.add(new ListEntry(itemId, categoryId, categoryKey, categoryTitle, unitKey, unitName, unitSymbol, factor));

                        // Sorted by unit name, so both the from list and the to list show the same
                        // order.
                        Collections.sort(entriesList, new Comparator<ListEntry>() {
                            @Override
                            public int compare(ListEntry item1, ListEntry item2) {
                                return item1.getUnitName().compareTo(item2.getUnitName());
                            }
                        });
                    }
                    converterCategoriesAdapter.updateItems(entriesList, "Output_Factor");
                }
            });

            // The observer is attached first, then the category is picked; the results for that
            // category are delivered to the observer.
            factorViewModel.selectId(converterCategory);
        }

        // Runs in both modes, so the list has a layout manager, adapter and click listener even
        // before the first data arrives.
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setAdapter(converterCategoriesAdapter);
        converterCategoriesAdapter.setOnItemClickListener(categoryListener);

    }

    /**
     * Fills a currency list from exchangeViewModel, sorted by key. It is called once for each side
     * of the exchange-rate picker.
     */
    private static void loadExchangeList(RecyclerView currencyRecyclerView, CurrencyAdapter currencyAdapter, CurrencyAdapter.OnCurrencyClickListener currencyListener) {

        exchangeViewModel.getItems().observe(owner, new Observer<List<Setting>>() {
            @Override
            public void onChanged(List<Setting> items) {

                // The list is copied before sorting so that the list owned by the LiveData keeps
                // its order.
                List<Setting> itemList = new ArrayList<>(items);

                // Sort by key
                Collections.sort(itemList, new Comparator<Setting>() {
                    @Override
                    public int compare(Setting s1, Setting s2) {
                        return s1.getConstant().compareTo(s2.getConstant());
                    }
                });

                // The third argument is passed as an empty string.
                currencyAdapter.updateItems(activity, itemList, "");
            }
        });

        currencyRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        currencyRecyclerView.setHasFixedSize(true);
        currencyRecyclerView.setAdapter(currencyAdapter);
        currencyAdapter.setOnItemClickListener(currencyListener);

    }

    /**
     * Fills a recent list straight from the given ArrayList; it does not observe a ViewModel.
     */
    private static void loadRecentList(ArrayList<HistoryItem> recentConversionsList, RecyclerView recentRecyclerView, RecentConverterAdapter recentConverterAdapter, RecentConverterAdapter.OnRecentConverterClickListener recentConverterListener) {
        recentConverterAdapter.setItems(recentConversionsList);
        recentRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // Set to false here, while the other lists use true.
        recentRecyclerView.setHasFixedSize(false);
        recentRecyclerView.setAdapter(recentConverterAdapter);
        recentConverterAdapter.setOnItemClickListener(recentConverterListener);
    }

    static String getPreviousTokenType() {
        // Returns the token type stored by start.
        return previousTokenType;
    }

    // ViewModel setup
    public static void initCategoryModel(FragmentActivity mainActivity, LifecycleOwner lifecycleOwner, ListCallback listCb) {
        // Stores the shared context and creates categoryViewModel, which showConvertersIntro
        // needs. The insert menu calls it right before opening the converter intro.
        listCallback = listCb;
        activity = mainActivity;
        owner = lifecycleOwner;

        categoryViewModel = new ViewModelProvider(activity).get(UnitViewModel.class);
    }

    // UI Handlers
    private static void showUseCalcConfirm(ArrayList<String> calcData, boolean blackListed) {

        // Asks a yes or no question before a calculation is used and passes the answer as the last
        // argument of onListChosen. blackListed picks the key "Use_Locked_Calculation" instead of
        // "Use_Calculation". Outside taps are ignored, so only the two buttons close it.
        Dialog brackets = new Dialog(activity);
        Objects.requireNonNull(brackets.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        brackets.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        brackets.setContentView(R.layout.popup_info_brackets);
        brackets.setCanceledOnTouchOutside(false);

        View.OnClickListener brackets_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setting stays false for any id other than the yes button.
                boolean setting = false;

                int id = v.getId();
                if (id == R.id.yesButtonTV) {
                    setting = true;
                } else if (id == R.id.noButtonTV) {
                    setting = false;
                }

                if (blackListed) listCallback.onListChosen("Use_Locked_Calculation", calcData, null, setting);
                else listCallback.onListChosen("Use_Calculation", calcData, null, setting);

                // The callback runs before the dialog is dismissed, and this dialog does not call
                // removeObservers.
                brackets.dismiss();
            }
        };

        TextView yesButton = brackets.findViewById(R.id.yesButtonTV);
        yesButton.setOnClickListener(brackets_listener);

        TextView noButton = brackets.findViewById(R.id.noButtonTV);
        noButton.setOnClickListener(brackets_listener);

        brackets.show();
    }

    /**
     * Lists the saved calculations; picking one shows its details and two insert options. Insert
     * full reads the calculation's tokens and goes through the bracket question, with a lock check
     * first. Insert reference sends the first token plus a reference marker.
     */
    private static void showInsertCalcPicker(SavedCalculationAdapter recyclerViewAdapter) {

        // Set before ItemEditDialogs.setup, which receives it.
        itemType = "ID_Subroutine";

        Dialog selectSavedCalc = new Dialog(activity);
        Objects.requireNonNull(selectSavedCalc.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        selectSavedCalc.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectSavedCalc.setContentView(R.layout.popup_insert_saved_calc);
        selectSavedCalc.setCanceledOnTouchOutside(false);

        // Initialize Views
        TextView headingCalculation = selectSavedCalc.findViewById(R.id.headingCalcTV);
        TextView calculationDetails = selectSavedCalc.findViewById(R.id.detailsCalcTV);
        TextView insertWithRef = selectSavedCalc.findViewById(R.id.insertReferenceTV);
        TextView insertWithoutRef = selectSavedCalc.findViewById(R.id.insertFullCalcTV);

        RecyclerView calculationsRecyclerView = selectSavedCalc.findViewById(R.id.savedItemsRV);

        // The details and both insert buttons stay hidden until a calculation is picked.
        headingCalculation.setVisibility(View.GONE);
        calculationDetails.setVisibility(View.GONE);
        insertWithRef.setVisibility(View.GONE);
        insertWithoutRef.setVisibility(View.GONE);

        // Reset so that a pick from an earlier picker cannot carry over.
        selectedId = -1;
        selectedName = "";

        // Calculation selection
        SavedCalculationAdapter.OnItemSelectedListener calculationSelectedListener = new SavedCalculationAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ListItem selectedItem) {

                // A null item means the pick was cleared, so selectedId goes back to -1 and the
                // details hide again.
                if (selectedItem == null) {
                    selectedId = -1;

                    headingCalculation.setVisibility(View.GONE);
                    calculationDetails.setVisibility(View.GONE);
                    insertWithRef.setVisibility(View.GONE);
                    insertWithoutRef.setVisibility(View.GONE);

                } else {
                    selectedId = selectedItem.getId();

                    headingCalculation.setVisibility(View.VISIBLE);
                    calculationDetails.setVisibility(View.VISIBLE);
                    insertWithRef.setVisibility(View.VISIBLE);
                    insertWithoutRef.setVisibility(View.VISIBLE);

                    // Replace all ~ tildes with spaces
                    String details = selectedItem.getDetails().replace("~", " ");

                    // Check decimal separator
                    if (MainActivity.getDecimalSeparator() && details.contains(".")) {
                        // getDecimalSeparator true means commas are shown. For example "1.5~+~2"
                        // becomes "1.5 + 2" after the tilde pass, then "1,5 + 2".
                        details = details.replace(".", ",");
                    } else if (!MainActivity.getDecimalSeparator() && details.contains(",")) {
                        details = details.replace(",", ".");
                    }

                    // Apply markup formatting
                    SpannableString formatText = TextFormatter.buildStyledText(activity, details, 0);
                    // TextFormatter turns the markup in the text into styled spans.
                    calculationDetails.setText(formatText);
                }
            }
        };

        // Binds the calculations list to this dialog with the selection listener.
        ItemEditDialogs.setup(activity, itemType, calculationsRecyclerView, recyclerViewAdapter, calculationSelectedListener, selectSavedCalc);

        View.OnClickListener genericListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing picked, a tap only closes the dialog.
                if (selectedId > -1) {

                    // The fetch runs asynchronously. The dialog is dismissed and the observers
                    // removed before the data arrives, so the callback must not rely on the
                    // dialog.
                    subroutineViewModel.fetchById(new CalculationConsumer() {
                        @Override
                        public void accept(Formula data) {

                            int id = view.getId();
                            ArrayList<String> calculation;

                            if (id == R.id.insertFullCalcTV) {
                                // Check if the calculation is blacklisted
                                String blackListedUnlocks = activity.getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE).getString("Blacklist_Calculations_Key", "");
                                // A calculation is checked for a lock only when the blacklist
                                // string is non-empty, using the current time and the
                                // calculation's id; an empty string means it is not locked.
                                boolean isLocked = false;

                                if (!blackListedUnlocks.equals("") && !blackListedUnlocks.isEmpty()) {
                                    long now = System.currentTimeMillis();
                                    isLocked = RewardedAdManager.isCalculationBlocked(now, data.getId(), blackListedUnlocks);
                                }

                                // Use calculation with or without warning
                                calculation = new ArrayList<>(data.getTokens());
                                // The tokens are copied into a new list before they go to the
                                // bracket question.
                                showUseCalcConfirm(calculation, isLocked);

                            } else {
                                // Insert reference
                                calculation = new ArrayList<>();
                                // A reference carries the first token of the calculation followed
                                // by a marker. For example, id 3 and name "tax" give
                                // "#SUBROUTINE_INCLUDED_3〈tax〉".
                                calculation.add(data.getTokens().get(0));
                                String refName = "#SUBROUTINE_INCLUDED_" + data.getId() + "\u2329" + data.getName() + "\u232a";
                                calculation.add(refName);

                                listCallback.onListChosen("Insert_Calculation_Reference", calculation, null, false);
                            }

                        }
                    }, selectedId);
                }

                // Runs at once after the fetch is started, not after it finishes.
                selectSavedCalc.dismiss();
                removeObservers();
            }
        };

        insertWithRef.setOnClickListener(genericListener);
        insertWithoutRef.setOnClickListener(genericListener);

        TextView cancelButton = selectSavedCalc.findViewById(R.id.cancelButtonTV);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSavedCalc.dismiss();
                removeObservers();
            }
        });

        selectSavedCalc.show();
    }

    /**
     * Shows the insert menu with its variable, calculation, converter and exchange-rate options.
     * The token before the cursor decides which options are enabled. Only the counts and
     * enableSettings can narrow the options further.
     */
    static void showInsertMenu(SavedCalculationAdapter subroutineAdapter, SavedCalculationAdapter variableAdapter,
                               String previousTokenType, String enableSettings, int numberOfCalculations, int numberOfVariables) {

        Dialog insertDialog = new Dialog(activity);
        Objects.requireNonNull(insertDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        insertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        insertDialog.setContentView(R.layout.popup_insert);

        TextView saveVariablesButton = insertDialog.findViewById(R.id.variablesButtonTV);
        TextView noVariablesText = insertDialog.findViewById(R.id.noSavedVarsTV);
        TextView saveCalculationsButton = insertDialog.findViewById(R.id.savedCalcsButtonTV);
        TextView noCalculationsText = insertDialog.findViewById(R.id.noSavedCalcsTV);
        TextView convertersButton = insertDialog.findViewById(R.id.convertersButtonTV);
        TextView exchangeRateButton = insertDialog.findViewById(R.id.exchRateButtonTV);
        TextView noConverterText = insertDialog.findViewById(R.id.noConversionTV);
        TextView noInsertText = insertDialog.findViewById(R.id.infoDisabledItemsTV);

        // The exchange-rate option and every info text start hidden.
        exchangeRateButton.setVisibility(View.GONE);
        noCalculationsText.setVisibility(View.GONE);
        noVariablesText.setVisibility(View.GONE);
        noConverterText.setVisibility(View.GONE);
        noInsertText.setVisibility(View.GONE);

        // Stays 2 only for "ID_Conversion", which has no assignment of its own; unknown types get
        // -1.
        int enabledState = 2;

        switch (previousTokenType) {
            case "ID_Blank":
                enabledState = 0;
                break;
            case "ID_Bracket_Left":
                enabledState = 1;
                break;
            case "ID_Conversion":
                break;
            case "ID_Exchange_Rate":
                enabledState = 3;
                break;
            case "ID_Operation":
                enabledState = 4;
                break;
            case "ID_PosMin_":
                enabledState = 5;
                break;
            case "ID_Science_Function":
                enabledState = 6;
                break;
            case "ID_PosMin_(":
                enabledState = 7;
                break;
            case "ID_Bracket_Right":
                enabledState = 8;
                break;
            case "ID_Digit":
                enabledState = 9;
                break;
            case "ID_Number":
                enabledState = 10;
                break;
            case "ID_Reference":
                enabledState = 11;
                break;
            case "ID_Reference_Contains_PosMin":
                enabledState = 12;
                break;
            case "ID_Reference_Contains_Percent":
                enabledState = 13;
                break;
            case "ID_Reference_Contains_PosMin_Percent":
                enabledState = 14;
                break;
            case "ID_Scientific_Notation":
                enabledState = 15;
                break;
            case "ID_Contains_PosMin":
                enabledState = 16;
                break;
            case "ID_Contains_Percent":
                enabledState = 17;
                break;
            case "ID_Contains_PosMin_Percent":
                enabledState = 18;
                break;
            case ")_Operation_Percent":
                enabledState = 19;
                break;
            case "_Operation_Percent":
                enabledState = 20;
                break;
            default:
                enabledState = -1;
                break;
        }

        // Cases 0 to 7 are positions where a new item may follow; cases 8 to 20 follow a value,
        // reference or closing bracket, where nothing can be inserted.
        switch (enabledState) {
            case 0: // ID_Blank
            case 1: // ID_Bracket_Left
            case 2: // ID_Conversion
            case 3: // ID_Exchange_Rate
            case 4: // ID_Operation
            case 5: // ID_PosMin_
            case 6: // ID_Science_Function
            case 7: // ID_PosMin_(

                // Enable all items, then disable the unavailable ones

                saveVariablesButton.setEnabled(true);
                // Each option is enabled first, and the checks below then disable the ones not
                // available.
                saveCalculationsButton.setEnabled(true);
                convertersButton.setEnabled(true);
                exchangeRateButton.setEnabled(true);

                // Saved Variables and Persistent Calculations
                if (numberOfCalculations < 1) {
                    // With fewer than one saved calculation or variable, that option is disabled
                    // and its "none saved" text shows.
                    saveCalculationsButton.setEnabled(false);
                    noCalculationsText.setVisibility(View.VISIBLE);
                }

                if (numberOfVariables < 1) {
                    saveVariablesButton.setEnabled(false);
                    noVariablesText.setVisibility(View.VISIBLE);
                }

                // Converters and Exchange Rates
                if (!enableSettings.equals("*")) {
                    // Converters and exchange rates stay enabled only when enableSettings is
                    // exactly "*".
                    convertersButton.setEnabled(false);
                    exchangeRateButton.setEnabled(false); // Disable converters
                    noConverterText.setVisibility(View.VISIBLE);
                }
                break;

            case 8: // ID_Bracket_Right
            case 9: // ID_Digit
            case 10: // ID_Number
            case 11: // ID_Reference
            case 12: // ID_Reference_Contains_PosMin
            case 13: // ID_Reference_Contains_Percent
            case 14: // ID_Reference_Contains_PosMin_Percent
            case 15: // ID_Scientific_Notation
            case 16: // ID_Contains_PosMin
            case 17: // ID_Contains_Percent
            case 18: // ID_Contains_PosMin_Percent
            case 19: // )_Operation_Percent
            case 20: // _Operation_Percent

                // No insertion possible after a value, reference or closing bracket

                saveVariablesButton.setEnabled(false);
                // All four options are disabled and one info text explains why.
                saveCalculationsButton.setEnabled(false);
                convertersButton.setEnabled(false);
                exchangeRateButton.setEnabled(false);

                // Informational text
                noInsertText.setVisibility(View.VISIBLE);
                noInsertText.setText(activity.getResources().getText(R.string.info_no_insert_possible));
                break;

            default:
                // For an unknown type (-1) the buttons are left as the layout defines them.
                break;
        }

        Bundle mainActivityBundle = new Bundle();
        FirebaseAnalytics mainActivityAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        saveVariablesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Observers are kept here, because the picker opened next shows the saved items.
                insertDialog.dismiss();

                // showUseChoice true, so the picker offers reference and value inserts and hides
                // overwrite.
                showInsertVariablePicker(variableAdapter, true);

                mainActivityBundle.putString("action", "Insert variable");
                mainActivityAnalytics.logEvent("insert_dialog", mainActivityBundle);
            }
        });

        saveCalculationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                insertDialog.dismiss();

                showInsertCalcPicker(subroutineAdapter);

                mainActivityBundle.putString("action", "Insert calculation");
                mainActivityAnalytics.logEvent("insert_dialog", mainActivityBundle);
            }
        });

        convertersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                insertDialog.dismiss();
                // The converter flow uses other ViewModels, so the list observers are removed and
                // categoryViewModel is set up before the intro opens.
                removeObservers();

                // Initialize ViewModel
                initCategoryModel(activity, owner, listCallback);

                // The intro gets the recent converters and insert mode, so a picked unit pair is
                // inserted into the calculation.
                ArrayList<HistoryItem> recentList = ConverterFragment.loadRecentConversions(activity);
                showConvertersIntro(true, recentList, listCallback);

                mainActivityBundle.putString("action", "Insert converter");
                mainActivityAnalytics.logEvent("insert_dialog", mainActivityBundle);
            }
        });

        exchangeRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                insertDialog.dismiss();
                // Observers are removed before the exchange-rate picker opens.
                removeObservers();

                // Open exchange rate selection dialog
                openExchangeRates();

                mainActivityBundle.putString("action", "Insert exchange rate");
                mainActivityAnalytics.logEvent("insert_dialog", mainActivityBundle);
            }
        });

        // Closing the menu without a choice also detaches the observers.
        insertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeObservers();
            }
        });

        insertDialog.show();
    }

    /**
     * Lists the saved variables. With showUseChoice true the user can insert a reference or the
     * value; with false the reference button is hidden, the value button is relabelled "insert"
     * and overwrite is shown.
     */
    static void showInsertVariablePicker(SavedCalculationAdapter recyclerViewAdapter, boolean showUseChoice) {

        // Set before ItemEditDialogs.setup, which receives it.
        itemType = "ID_Variable";

        Dialog variablesDialog = new Dialog(activity);
        Objects.requireNonNull(variablesDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        variablesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        variablesDialog.setContentView(R.layout.popup_insert_saved_variable);
        variablesDialog.setCanceledOnTouchOutside(false);

        // Initialize Views
        TextView overwriteButton = variablesDialog.findViewById(R.id.overwriteTV);
        TextView insertReferenceButton = variablesDialog.findViewById(R.id.insertReferenceTV);
        TextView insertFullValueButton = variablesDialog.findViewById(R.id.insertValueTV);

        RecyclerView variablesRecyclerView = variablesDialog.findViewById(R.id.savedItemsRV);

        // Reference and value stay disabled until a variable is picked; the overwrite button is
        // not disabled here.
        insertReferenceButton.setEnabled(false);
        insertFullValueButton.setEnabled(false);

        if (!showUseChoice) {
            insertReferenceButton.setVisibility(View.GONE);
            insertFullValueButton.setText(activity.getResources().getString(R.string.insert));
        } else overwriteButton.setVisibility(View.GONE);

        // Reset so that a pick from an earlier picker cannot carry over.
        selectedId = -1;
        selectedName = "";

        // Variable Selection
        SavedCalculationAdapter.OnItemSelectedListener calculationSelectedListener = new SavedCalculationAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ListItem selectedItem) {

                // Clearing the pick disables the two insert buttons again.
                if (selectedItem == null) {
                    selectedId = -1;

                    insertReferenceButton.setEnabled(false);
                    insertFullValueButton.setEnabled(false);

                } else {
                    selectedId = selectedItem.getId();

                    insertReferenceButton.setEnabled(true);
                    insertFullValueButton.setEnabled(true);
                }
            }
        };

        ItemEditDialogs.setup(activity, itemType, variablesRecyclerView, recyclerViewAdapter, calculationSelectedListener, variablesDialog);

        View.OnClickListener genericListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, a tap only closes the dialog.
                if (selectedId > -1) {

                    variableViewModel.findById(new FunctionConsumer() {
                        @Override
                        public void accept(VariableEntity data) {

                            ArrayList<String> calculation = new ArrayList<>();
                            // The first token is always the variable's value, whichever button was
                            // tapped.
                            calculation.add(data.getValue());

                            if (v.getId() == R.id.insertReferenceTV) {
                                // Insert reference
                                String refName = "#VARIABLE_INCLUDED_" + data.getId() + "\u2217" + data.getName() + "\u2217";
                                // For example, id 5 and name "rate" give
                                // "#VARIABLE_INCLUDED_5∗rate∗".
                                calculation.add(refName);

                                listCallback.onListChosen("Insert_Variable_Reference", calculation, null, false);
                            } else {
                                // Insert variable value
                                String blackListedUnlocks = activity.getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE).getString("Blacklist_Variables_Key", "");
                                // Any other id, including the overwrite button, takes this value
                                // branch. A variable is checked for a lock only when its blacklist
                                // string is non-empty.
                                boolean isLocked = false;

                                if (!blackListedUnlocks.equals("") && !blackListedUnlocks.isEmpty()) {
                                    long now = System.currentTimeMillis();
                                    isLocked = RewardedAdManager.isVariableBlocked(now, data.getId(), blackListedUnlocks);
                                }

                                // A locked variable goes out with its own key; the caller decides
                                // what that means.
                                if (isLocked) listCallback.onListChosen("Use_Locked_Variable", calculation, null, false);
                                else listCallback.onListChosen("Use_Variable", calculation, null, false);
                            }
                        }
                    }, selectedId);
                }
                // Runs at once, before findById delivers its result.
                variablesDialog.dismiss();
                removeObservers();
            }
        };

        insertReferenceButton.setOnClickListener(genericListener);
        insertFullValueButton.setOnClickListener(genericListener);
        // All three buttons share one listener, and the button's id picks the branch inside the
        // callback.
        overwriteButton.setOnClickListener(genericListener);

        variablesDialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variablesDialog.dismiss();
                removeObservers();
            }
        });

        variablesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeObservers();
            }
        });

        variablesDialog.show();
    }

    /**
     * Asks before an existing calculation is overwritten. No shows saveDialog again so the user
     * can change the name; yes hands the Formula to ItemEditor.initSaveOverwrite with a null
     * variable.
     */
    static void showOverwriteCalcWarning(Dialog saveDialog, Formula data, Session calculation, List<Formula> subroutinesCopy) {

        Resources resources = activity.getResources();

        Dialog warningDialog = new Dialog(activity);
        Objects.requireNonNull(warningDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        warningDialog.setContentView(R.layout.popup_warning_overwrite);
        warningDialog.setCanceledOnTouchOutside(false);

        TextView warningText = warningDialog.findViewById(R.id.introTV);
        warningText.setText(resources.getString(R.string.warning_overwrite_calculation));

        warningDialog.findViewById(R.id.noButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the save dialog without saving.
                warningDialog.dismiss();
                saveDialog.show();
            }
        });

        warningDialog.findViewById(R.id.yesButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                // The overwrite goes through a new ItemEditor with showUseChoice false.
                new ItemEditor().initSaveOverwrite(activity, saveDialog, subroutinesCopy, null, data, calculation, listCallback, false);
            }
        });

        warningDialog.show();
    }

    /**
     * Same as showOverwriteCalcWarning for variables: yes passes the existing VariableEntity with
     * a null Formula and forwards showUseChoice.
     */
    static void showOverwriteVariableWarning(Dialog saveDialog, VariableEntity existingVariable, Session calculation, boolean showUseChoice, List<Formula> subroutinesCopy) {

        Resources resources = activity.getResources();

        Dialog warningDialog = new Dialog(activity);
        Objects.requireNonNull(warningDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        warningDialog.setContentView(R.layout.popup_warning_overwrite);
        warningDialog.setCanceledOnTouchOutside(false);

        TextView warningText = warningDialog.findViewById(R.id.introTV);
        warningText.setText(resources.getString(R.string.warning_overwrite_variable));

        warningDialog.findViewById(R.id.noButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                saveDialog.show();
            }
        });
        warningDialog.findViewById(R.id.yesButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                // showUseChoice is passed on, so the editor can still offer the use choice after
                // overwriting.
                new ItemEditor().initSaveOverwrite(activity, saveDialog, subroutinesCopy, existingVariable, null, calculation, listCallback, showUseChoice);
            }
        });

        warningDialog.show();
    }

    // ViewModel handlers
    public static void removeObservers() {
        // Each ViewModel may be null if its dialog never opened, so each is checked first.
        if (subroutineViewModel != null) {
            // The two subroutine observers are removed by identity; any other observer on that
            // LiveData stays attached.
            if (subroutineViewModel.getItems().hasObservers()) {
                subroutineViewModel.getItems().removeObserver(subroutinesUpdateObserver);
                subroutineViewModel.getItems().removeObserver(subroutinesObserver);
            }
        }

        if (categoryViewModel != null) {
            if (categoryViewModel.getItems().hasObservers()) {
                // The category, factor and exchange observers are anonymous, so every observer
                // registered with owner is removed from these three LiveData objects.
                categoryViewModel.getItems().removeObservers(owner);
            }
        }

        if (factorViewModel != null) {
            if (factorViewModel.getResults().hasObservers()) {
                factorViewModel.getResults().removeObservers(owner);
            }
        }

        if (exchangeViewModel != null) {
            if (exchangeViewModel.getItems().hasObservers()) {
                exchangeViewModel.getItems().removeObservers(owner);
            }
        }

        if (variableViewModel != null) {
            if (variableViewModel.getItems().hasObservers()) {
                // Only variablesObserver is removed; other observers on the variable list stay.
                variableViewModel.getItems().removeObserver(variablesObserver);
            }
        }
    }

    /**
     * Asks for a name and saves the item through EditSaveClickListener. itemType decides the
     * title, the validation mode and the analytics count key. Picking an existing item copies its
     * name into the field, which runs the same validation. Names that clash with an existing item
     * keep save enabled, so the item can be overwritten.
     */
    private static void showSaveDialog(SavedCalculationAdapter recyclerViewAdapter, Session calculation, boolean showUseChoice) {

        Resources resources = activity.getResources();

        Dialog saveDialog = new Dialog(activity);
        Objects.requireNonNull(saveDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        saveDialog.setContentView(R.layout.popup_save_var_calc);
        saveDialog.setCanceledOnTouchOutside(false);

        // Initialize Views
        TextView introText = saveDialog.findViewById(R.id.introTV);

        TextView noItemsText = saveDialog.findViewById(R.id.noSavedItemsTV);
        TextView saveButton = saveDialog.findViewById(R.id.saveButtonTV);
        TextView nameHintText = saveDialog.findViewById(R.id.warningTV);

        RecyclerView recyclerView = saveDialog.findViewById(R.id.savedItemsRV);
        EditText itemNameInput = saveDialog.findViewById(R.id.saveNameET);

        nameHintText.setVisibility(View.GONE);

        // "number_variables" is the default; only "ID_Subroutine" switches the key and the title.
        String countKey = "number_variables";
        if (itemType.equals("ID_Subroutine")) {
            countKey = "number_calculations";
            introText.setText(resources.getString(R.string.save_calc));

        } else introText.setText(resources.getString(R.string.save_variable));

        // Save stays disabled until the field holds a name that passes validation.
        saveButton.setEnabled(false);

        ItemEditor calculationsEditor = new ItemEditor();

        // For calculations, the editor builds a reference path from the calculation's icon field
        // before any name is checked.
        if (itemType.equals("ID_Subroutine")) calculationsEditor.buildReferencePath(subroutineItems, calculation.getIcon(), false);

        TextWatcher textWatcher;
        // Validation runs after every edit, including the setText made when an existing item is
        // picked.
        itemNameInput.addTextChangedListener(textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String nameError = "";
                // The text is trimmed, so a name of only spaces counts as empty.
                String inputString = itemNameInput.getText().toString().trim();

                // Input field is empty
                boolean noInput = inputString.isEmpty();
                boolean emptyStringLiteral = inputString.equals("");

                // An empty field disables save and hides the hint.
                if (noInput && emptyStringLiteral) {
                    saveButton.setEnabled(false);
                    nameHintText.setVisibility(View.GONE);

                } else {

                    // Check if name is valid
                    if (itemType.equals("ID_Subroutine")) nameError = ItemEditor.validateName(subroutineItems, variableItems, true, inputString);
                    else nameError = ItemEditor.validateName(subroutineItems, variableItems, false, inputString);

                    // An empty error string means the name is valid; any other value shows a
                    // warning.
                    if (!nameError.equals("")) {
                        String warning = "";
                        nameHintText.setVisibility(View.VISIBLE);

                        // Illegal characters and circular references block saving. A clash with an
                        // existing calculation or variable name only warns, so that item can be
                        // overwritten. An unknown error string shows an empty warning and leaves
                        // save as it was.
                        switch (nameError) {
                            case "Contains_Illegal_Characters":
                                warning = resources.getString(R.string.warning_illegal_char);
                                saveButton.setEnabled(false);
                                break;
                            case "Identical_Name_As_Calculation":
                                warning = resources.getString(R.string.warning_identical_name_calc);
                                saveButton.setEnabled(true);
                                break;
                            case "Identical_Name_As_Variable":
                                warning = resources.getString(R.string.warning_identical_name_var);
                                saveButton.setEnabled(true);
                                break;
                            case "Circular_Reference":
                                warning = resources.getString(R.string.warning_circular_ref);
                                saveButton.setEnabled(false);
                                break;
                        }

                        nameHintText.setText(warning);

                    } else {
                        saveButton.setEnabled(true);
                        nameHintText.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Calculation/variable selection
        selectedId = -1;
        // Reset so that a pick from an earlier dialog cannot fill the name field.
        selectedName = "";

        SavedCalculationAdapter.OnItemSelectedListener calculationSelectedListener = new SavedCalculationAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ListItem selectedItem) {

                if (selectedItem == null) {
                    selectedId = -1;
                    selectedName = "";
                } else {
                    selectedId = selectedItem.getId();
                    selectedName = selectedItem.getName();
                }

                // Clearing the pick empties the field, which disables save through the watcher.
                itemNameInput.setText(selectedName);
            }
        };

        // Log the number of saved items
        Bundle mainActivityBundle = new Bundle();
        FirebaseAnalytics mainActivityAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        // Logs how many saved items the adapter holds, under the key chosen above.
        mainActivityBundle.putString(countKey, String.valueOf(recyclerViewAdapter.getItemCount()));
        mainActivityAnalytics.logEvent("saved_items", mainActivityBundle);

        ItemEditDialogs.setup(activity, itemType, recyclerView, recyclerViewAdapter, calculationSelectedListener, saveDialog);
        // EditSaveClickListener receives the name field, the dialog and the item to save.
        saveButton.setOnClickListener(new EditSaveClickListener(itemNameInput, saveDialog, calculation, showUseChoice));

        saveDialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                removeObservers();
            }
        });

        noItemsText.setVisibility(View.GONE);

        // An empty adapter, or one whose only row has a negative id, counts as having no saved
        // items, so the list is hidden and a "none saved" text is shown.
        if (recyclerViewAdapter.getItemCount() < 1 || (recyclerViewAdapter.getItemCount() == 1 && recyclerViewAdapter.getItem(0).getId() < 0)) {
            recyclerView.setVisibility(View.GONE);
            noItemsText.setVisibility(View.VISIBLE);

            // Saved items text
            if (itemType.equals("ID_Subroutine")) noItemsText.setText(resources.getString(R.string.info_no_saved_calcs));
            else noItemsText.setText(resources.getString(R.string.info_no_saved_vars));
        }

        // Closing by back key or outside tap also detaches the observers.
        saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeObservers();
            }
        });

        saveDialog.show();
    }

    /**
     * Inserts a VariableEntity built from the new and old names through insertWithId; the returned
     * id is used to rewrite references. An empty newName skips the insert, but the observers are
     * still removed.
     */
    static void renameVariableReferences(String newName, String oldName) {
        if (!newName.equals("") && !newName.isEmpty()) {
            // The constructor receives the new name and the old name, in that order.
            VariableEntity variable = new VariableEntity(newName, oldName);

            RenameTagConsumer callback = new RenameTagConsumer(oldName, newName);
            // The insert runs asynchronously, so removeObservers below runs before
            // RenameTagConsumer gets the id.
            variableViewModel.insertWithId(callback, variable);
        }

        // Remove ViewModel observers
        removeObservers();
    }

    /**
     * Carries the old and new names to the insert's callback, which builds the new reference from
     * the returned row id.
     */
    private static class RenameTagConsumer implements LongConsumer {
        private final String oldTag, newTag;

        RenameTagConsumer(String oldName, String newName) {
            this.oldTag = oldName;
            this.newTag = newName;
        }

        @Override
        public void accept(Long id) {

            // Update references in the calculator
            ArrayList<String> calculation = new ArrayList<>();
            // The payload is [old name, new reference], so the caller can find the old references
            // and replace them.
            calculation.add(oldTag);

            // For example, id 12 and new name "rate" give "#VARIABLE_INCLUDED_12∗rate∗".
            String refName = "#VARIABLE_INCLUDED_" + id + "\u2217" + newTag + "\u2217";
            calculation.add(refName);

            listCallback.onListChosen("Change_Variable_Reference", calculation, null, false);
            // Refreshes the variable blacklist once the reference is updated.
            RewardedAdManager.refreshVariableBlacklist(activity);
        }
    }

    /**
     * Shows a centred toast for the outcome of a save. itemType picks the calculation or variable
     * message, and success picks the green or red background.
     */
    public static void showSaveResultToast(boolean success) {

        Resources resources = activity.getResources();

        if (success) {
            String message = "";
            if (itemType.equals("ID_Subroutine")) message = resources.getString(R.string.success_save_calc);
            else message = resources.getString(R.string.success_save_var);

            // Success uses the short duration and failure the long one.
            Toast calcSaveAlert = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            TextView toastBodyView = calcSaveAlert.getView().findViewById(android.R.id.message);

            // The text view is centred only when the toast view has the standard message id.
            if (toastBodyView != null) {
                toastBodyView.setGravity(Gravity.CENTER);
            }
            calcSaveAlert.getView().setBackground(resources.getDrawable(R.drawable.bg_toast_green, activity.getTheme()));
            calcSaveAlert.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            calcSaveAlert.setGravity(Gravity.CENTER, 0, 0);
            calcSaveAlert.show();
        } else {

            String message = "";
            if (itemType.equals("ID_Subroutine")) message = resources.getString(R.string.failed_save_calc);
            else message = resources.getString(R.string.failed_save_var);

            Toast calcSaveAlert = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            TextView toastBodyView = calcSaveAlert.getView().findViewById(android.R.id.message);

            if (toastBodyView != null) {
                toastBodyView.setGravity(Gravity.CENTER);
            }
            calcSaveAlert.getView().setBackground(resources.getDrawable(R.drawable.bg_toast_red, activity.getTheme()));
            calcSaveAlert.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            calcSaveAlert.setGravity(Gravity.CENTER, 0, 0);
            calcSaveAlert.show();
        }
    }
}
