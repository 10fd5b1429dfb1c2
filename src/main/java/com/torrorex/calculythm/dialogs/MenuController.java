/*
 * Builds a pop-up main menu and two sub-menus, one for saved calculations and one for saved
 * variables, all driven by static state that setup fills. setup counts saved entries, loads both
 * lists into adapters, then opens the menu, or opens it at once when both counts are zero.
 * LiveData observers refresh the adapters while a menu is open, and each closing path calls
 * onMenuClosed to remove them. The calculation sub-menu stores the picked id in selectedId, which
 * ShareCalcListener and CopyCalcListener read to fetch the formula.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.calculation.CalculationProcessor;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.callbacks.TransferCallback;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.editor.ItemEditDialogs;
import com.torrorex.calculythm.editor.ShareHelper;
import com.torrorex.calculythm.editor.TextFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MenuController {

    /* --- Observers & state --- */
    static FormulaViewModel subroutineModel;
    /**
     * Supplies the saved variables: both count and findAll, and getItems, yield VariableEntity
     * data.
     */
    private static HistoryViewModel variableModel;

    /**
     * Package-visible so that the share and copy callbacks can format text and start the share
     * sheet against the same activity.
     */
    static FragmentActivity activity;
    private static LifecycleOwner lifecycleOwner;
    /**
     * Set by casting the activity in setup, so setup throws unless the activity implements
     * RecordCallback.
     */
    private static RecordCallback navigator;

    /**
     * Kept so that the asynchronous fetch chain in setup still knows which screen's button to hide
     * when it finally opens the menu.
     */
    private static String pendingKey;
    /**
     * Replaced as a whole on each load: first by a fixed-size Arrays.asList view of the fetched
     * array, then by each observer emission.
     */
    private static List<Formula> subroutineList;
    private static ArrayList<ListItem> subroutineItems;
    private static ArrayList<ListItem> variableItems;
    private static SavedCalculationAdapter subroutineAdapter;
    private static SavedCalculationAdapter variableAdapter;
    /**
     * Package-visible, and read by ShareCalcListener and CopyCalcListener to decide whether to
     * fetch.
     */
    static int selectedId;
    /**
     * Set true by showMainMenu and reset only by setup, so within one setup cycle the fetch chain
     * opens the main menu at most once.
     */
    private static boolean dialogShowing;
    /**
     * Holds the last item picked in the variables sub-menu; null means nothing is picked and the
     * share and copy handlers do nothing.
     */
    private static ListItem selectedVariable;

    /**
     * Rebuilds variableItems from scratch on each emission rather than merging, so deleted
     * variables disappear from the adapter too. It writes to whichever adapter the static field
     * holds at that time.
     */
    private static final Observer<List<VariableEntity>> variableObserver = varList -> {
        variableItems = new ArrayList<>();
        for (VariableEntity v : varList) {
            variableItems.add(new ListItem(v.getId(), "ID_Variable", v.getName(), "", "", v.getValue(), "", "", false, false));
        }
        variableAdapter.setItems(variableItems);
    };

    /**
     * Keeps subroutineList in step with each emission and rebuilds the adapter items from it.
     * Items are keyed by calculation id, and that key is what selectedId later holds.
     */
    private static final Observer<List<Formula>> subroutineObserver = calcList -> {
        subroutineList = calcList;
        subroutineItems = new ArrayList<>();
        for (Formula formula : subroutineList) {
            subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
        }
        subroutineAdapter.setItems(subroutineItems);
    };

    /**
     * Hands formulas that carry references, conversions or exchange rates to
     * CalculationProcessor. The active activity must implement TransferCallback or the cast
     * throws.
     */
    static void showCalcAction(String key, String extra, Formula formula) {
        // A new processor is created on every call, so no calculation state carries over between
        // share or copy actions.
        CalculationProcessor calculationProcessor = new CalculationProcessor();
        calculationProcessor.calculateSubroutine(key, extra, (TransferCallback) activity, activity, formula);
    }

    /* -------------------------------------------------- */
    /* Entry point                                        */
    /* -------------------------------------------------- */
    public static void setup(FragmentActivity activity, String key) {
        // All later dialogs and callbacks use these static fields, so setup must run before any
        // menu method.
        MenuController.activity = activity;
        lifecycleOwner = activity;
        navigator = (RecordCallback) activity;
        pendingKey = key;

        // ViewModelProvider scoped to the activity returns the same view model instances for as
        // long as that activity lives.
        subroutineModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        variableModel = new ViewModelProvider(activity).get(HistoryViewModel.class);

        // Removes any observers left attached from an earlier menu before new adapters are built.
        // LiveData.observe throws if the same observer is still registered with a different
        // lifecycle owner.
        detachObservers();

        // The free-tier values from MainActivity go to each adapter together with its item type
        // id.
        variableAdapter = new SavedCalculationAdapter(activity, "ID_Variable", MainActivity.getFreeTierVars());
        subroutineAdapter = new SavedCalculationAdapter(activity, "ID_Subroutine", MainActivity.getFreeTierCalcs());

        // Cleared here so that the fetch chain below is allowed to open a fresh menu.
        dialogShowing = false;

        // The two counts run one inside the other, so the decision below sees both. For example, 0
        // calculations and 2 variables still take the loading branch.
        subroutineModel.count(calcCount -> variableModel.count(varCount -> {
            if (calcCount > 0 || varCount > 0) {
                subroutineModel.fetchAll(calcs -> {
                    // Arrays.asList wraps the fetched array rather than copying it, and the
                    // resulting list cannot grow or shrink.
                    subroutineList = Arrays.asList(calcs);
                    subroutineItems = new ArrayList<>();
                    for (Formula formula : subroutineList) {
                        subroutineItems.add(new ListItem(formula.getId(), "ID_Subroutine", formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(), formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
                    }
                    subroutineAdapter.setItems(subroutineItems);
                    // The variables are loaded only after the calculations' adapter is filled, so
                    // both lists are ready before the menu is sized from them.
                    variableModel.findAll(varList -> {
                        List<VariableEntity> vars = Arrays.asList(varList);
                        variableItems = new ArrayList<>();
                        for (VariableEntity v : vars) {
                            variableItems.add(new ListItem(v.getId(), "ID_Variable", v.getName(), "", "", v.getValue(), "", "", false, false));
                        }
                        variableAdapter.setItems(variableItems);

                        // Item counts passed here decide whether the two saved-entry buttons start
                        // enabled.
                        if (!dialogShowing) {
                            showMainMenu(pendingKey, subroutineItems.size(), variableItems.size(), subroutineAdapter, variableAdapter);
                        }
                        // Live observers are attached only after the first snapshot, so later
                        // database changes refresh the adapters in place. onMenuClosed() removes them
                        // again.
                        subroutineModel.getItems().observe(lifecycleOwner, subroutineObserver);
                        variableModel.getItems().observe(lifecycleOwner, variableObserver);
                    });
                });
            } else {
                // Nothing is saved, so no fetch runs and no observers are attached. Both
                // saved-entry buttons come out disabled.
                showMainMenu(key, 0, 0, subroutineAdapter, variableAdapter);
            }
        }));
    }

    /* -------------------------------------------------- */
    /* Main menu popup                                    */
    /* -------------------------------------------------- */
    private static void showMainMenu(String key, int subroutineCount, int variableCount, SavedCalculationAdapter subroutineAdapter, SavedCalculationAdapter variableAdapter) {
        // Marked before the dialog is built, so a later completion of setup's fetch chain does not
        // open a second menu.
        dialogShowing = true;

        Dialog dialog = new Dialog(activity);
        // requireNonNull throws at once if the dialog has no window, and the getWindow calls that
        // follow rely on this check.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_main_menu);
        dialog.setCanceledOnTouchOutside(true);
        LayoutParams params = dialog.getWindow().getAttributes();
        // Anchors the popup to the top-left corner with zero offset, and dimming is cleared above
        // so the screen behind stays unshaded.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 0;

        TextView aboutButton = dialog.findViewById(R.id.aboutButtonTV);
        TextView calculatorButton = dialog.findViewById(R.id.calculatorButtonTV);
        TextView convertersButton = dialog.findViewById(R.id.convertersButtonTV);
        TextView exchangeRatesButton = dialog.findViewById(R.id.exchangeRatesButtonTV);
        TextView tutorialButton = dialog.findViewById(R.id.tutorialButtonTV);
        TextView settingsButton = dialog.findViewById(R.id.settingsButtonTV);

        TextView savedCalcsButton = dialog.findViewById(R.id.savedCalcsButtonTV);
        TextView noSavedCalcs = dialog.findViewById(R.id.noSavedCalcsTV);
        TextView savedVarsButton = dialog.findViewById(R.id.savedVarsButtonTV);
        TextView noSavedVars = dialog.findViewById(R.id.noSavedVarsTV);

        noSavedCalcs.setVisibility(View.GONE);
        noSavedVars.setVisibility(View.GONE);
        // The exchange-rates entry is hidden for every key here, before the switch below runs.
        exchangeRatesButton.setVisibility(View.GONE);

        int keySelection;
        // Maps the calling screen's key to the index of its own menu entry, which the next switch
        // hides. An unknown key gives -1, and then no entry is hidden.
        switch (key) {
            case "fragment_About_key":
                keySelection = 0;
                break;
            case "fragment_Calculator_key":
                keySelection = 1;
                break;
            case "fragment_Converter_key":
                keySelection = 2;
                break;
            case "fragment_Exch_Rate_key":
                keySelection = 3;
                break;
            case "fragment_Tutorial_key":
                keySelection = 4;
                break;
            case "fragment_Settings_key":
                keySelection = 5;
                break;
            default:
                keySelection = -1;
                break;
        }

        switch (keySelection) {
            case 0: // About
                aboutButton.setVisibility(View.GONE);
                break;
            case 1: // Calculator
                calculatorButton.setVisibility(View.GONE);
                break;
            case 2: // Converters
                convertersButton.setVisibility(View.GONE);
                break;
            case 3: // Exchange Rates
                exchangeRatesButton.setVisibility(View.GONE);
                break;
            case 4: // Tutorial
                tutorialButton.setVisibility(View.GONE);
                break;
            case 5: // Settings
                settingsButton.setVisibility(View.GONE);
                break;
        }

        // One listener serves all six navigation entries. The menu is closed and its observers
        // removed before the activity is asked to add the chosen screen's fragment.
        View.OnClickListener listener = v -> {
            dialog.dismiss();
            onMenuClosed();
            switch (v.getId()) {
                case R.id.aboutButtonTV:
                    navigator.onRecordSaved("fragment_About_key", "Add_Fragment", "", true);
                    break;
                case R.id.calculatorButtonTV:
                    navigator.onRecordSaved("fragment_Calculator_key", "Add_Fragment", "", true);
                    break;
                case R.id.convertersButtonTV:
                    navigator.onRecordSaved("fragment_Converter_key", "Add_Fragment", "", true);
                    break;
                case R.id.exchangeRatesButtonTV:
                    navigator.onRecordSaved("fragment_Exch_Rate_key", "Add_Fragment", "", true);
                    break;
                case R.id.tutorialButtonTV:
                    navigator.onRecordSaved("fragment_Tutorial_key", "Add_Fragment", "", true);
                    break;
                case R.id.settingsButtonTV:
                    navigator.onRecordSaved("fragment_Settings_key", "Add_Fragment", "", true);
                    break;
            }
        };

        aboutButton.setOnClickListener(listener);
        calculatorButton.setOnClickListener(listener);
        convertersButton.setOnClickListener(listener);
        exchangeRatesButton.setOnClickListener(listener);
        tutorialButton.setOnClickListener(listener);
        settingsButton.setOnClickListener(listener);

        // The counts are read once, when the menu opens. Later observer updates refresh the
        // adapters but do not re-enable these buttons.
        if (subroutineCount < 1) {
            savedCalcsButton.setEnabled(false);
            noSavedCalcs.setVisibility(View.VISIBLE);
        }
        if (variableCount < 1) {
            savedVarsButton.setEnabled(false);
            noSavedVars.setVisibility(View.VISIBLE);
        }

        // Only the dialog is dismissed here, not onMenuClosed, so the observers stay attached and
        // keep the sub-menu's list current until it closes.
        savedCalcsButton.setOnClickListener(v -> {
            dialog.dismiss();
            showSavedCalcs(subroutineAdapter);
        });

        savedVarsButton.setOnClickListener(v -> {
            dialog.dismiss();
            showSavedVars(variableAdapter);
        });

        // Builds a plain-text ACTION_SEND intent with a subject and a store page link for this
        // package, and shows it through a chooser. It then logs the device locale.
        dialog.findViewById(R.id.shareButtonTV).setOnClickListener(v -> {
            dialog.dismiss();
            onMenuClosed();
            // Any exception thrown while building or launching the chooser, or while logging, is
            // caught and dropped, so the tap itself never fails.
            try {
                Resources resources = activity.getResources();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_calculythm_subject));
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_calculythm_message) + "\n\n" + "http://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\n\n");
                activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.shareUsing)));

                Bundle bundle = new Bundle();
                bundle.putString("locale", resources.getConfiguration().locale.toString());
                FirebaseAnalytics.getInstance(activity).logEvent("shared_application", bundle);
            } catch (Exception ignored) {
            }
        });
        // dismiss() does not trigger the cancel listener. Because of that, the explicit paths
        // above call onMenuClosed themselves, and this one covers touches outside the popup.
        dialog.setOnCancelListener(dialogInterface -> onMenuClosed());
        dialog.show();
    }

    /* -------------------------------------------------- */
    /* Saved-calculations sub-menu                       */
    /* -------------------------------------------------- */
    private static void showSavedCalcs(SavedCalculationAdapter adapter) {
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_overview_saved_calc);
        // Touching outside does not close this sub-menu, so it closes through its cancel button or
        // a share or copy action, each of which removes the observers.
        dialog.setCanceledOnTouchOutside(false);

        TextView heading = dialog.findViewById(R.id.headingCalcTV);
        TextView details = dialog.findViewById(R.id.detailsCalcTV);
        TextView shareCalcResult = dialog.findViewById(R.id.shareCalcResultButtonTV);
        TextView shareCalc = dialog.findViewById(R.id.shareCalcButtonTV);
        TextView shareAllCalc = dialog.findViewById(R.id.shareAllCalcButtonTV);
        TextView shareResult = dialog.findViewById(R.id.shareResultButtonTV);
        TextView copyCalcResult = dialog.findViewById(R.id.copyCalcResultButtonTV);
        TextView copyCalc = dialog.findViewById(R.id.copyCalcButtonTV);
        TextView copyAllCalc = dialog.findViewById(R.id.copyAllCalcButtonTV);
        TextView copyResult = dialog.findViewById(R.id.copyResultButtonTV);
        RecyclerView savedItems = dialog.findViewById(R.id.savedItemsRV);
        CheckBox nameCheckBox = dialog.findViewById(R.id.nameCheckBox);

        heading.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        // Until an item is picked, the share and copy toggles are disabled and all six action
        // buttons are hidden.
        shareCalcResult.setEnabled(false);
        shareCalc.setVisibility(View.GONE);
        shareResult.setVisibility(View.GONE);
        shareAllCalc.setVisibility(View.GONE);
        copyCalcResult.setEnabled(false);
        copyCalc.setVisibility(View.GONE);
        copyResult.setVisibility(View.GONE);
        copyAllCalc.setVisibility(View.GONE);

        // -1 means no selection, and the share/copy listeners test for it. The value stored on
        // selection is the item id, which for calculations is the calculation id, not a list index.
        selectedId = -1;
        // A null item means the selection was cleared: the id resets to -1 and the detail area and
        // action buttons hide again.
        SavedCalculationAdapter.OnItemSelectedListener itemSelectionListener = selectedItem -> {
            if (selectedItem == null) {
                selectedId = -1;
                heading.setVisibility(View.GONE);
                details.setVisibility(View.GONE);
                shareCalc.setVisibility(View.GONE);
                shareResult.setVisibility(View.GONE);
                shareAllCalc.setVisibility(View.GONE);
                copyCalc.setVisibility(View.GONE);
                copyResult.setVisibility(View.GONE);
                copyAllCalc.setVisibility(View.GONE);
            } else {
                // The id held here is what ShareCalcListener and CopyCalcListener later pass to
                // fetchById.
                selectedId = selectedItem.getId();
                heading.setVisibility(View.VISIBLE);
                details.setVisibility(View.VISIBLE);
                shareCalcResult.setEnabled(true);
                copyCalcResult.setEnabled(true);

                String resultEntry = selectedItem.getDetails();
                // Tildes in the stored details become spaces, and then decimal marks follow the
                // app setting. For example, "3.5~+~1.2" becomes "3.5 + 1.2", and with
                // getDecimalSeparator() true it shows as "3,5 + 1,2".
                resultEntry = resultEntry.replace("~", " ");

                if (MainActivity.getDecimalSeparator() && resultEntry.contains(".")) {
                    resultEntry = resultEntry.replace(".", ",");
                } else if (!MainActivity.getDecimalSeparator() && resultEntry.contains(",")) {
                    resultEntry = resultEntry.replace(",", ".");
                }
                SpannableString formattedText = TextFormatter.buildStyledText(activity, resultEntry, 0);
                details.setText(formattedText);
            }
        };

        // This dialog's RecyclerView, the adapter and the selection listener above are passed on
        // together, tagged with the calculation item type.
        ItemEditDialogs.setup(activity, "ID_Subroutine", savedItems, adapter, itemSelectionListener, dialog);

        // Toggle share/copy visibility
        View.OnClickListener shareCopyListener = v -> {
            switch (v.getId()) {
                case R.id.shareCalcResultButtonTV:
                    shareCalc.setVisibility(View.VISIBLE);
                    shareAllCalc.setVisibility(View.VISIBLE);
                    shareResult.setVisibility(View.VISIBLE);
                    copyCalc.setVisibility(View.GONE);
                    copyAllCalc.setVisibility(View.GONE);
                    copyResult.setVisibility(View.GONE);
                    shareCalcResult.setSelected(true);
                    copyCalcResult.setSelected(false);
                    break;

                case R.id.copyCalcResultButtonTV:
                    shareCalc.setVisibility(View.GONE);
                    shareAllCalc.setVisibility(View.GONE);
                    shareResult.setVisibility(View.GONE);
                    copyCalc.setVisibility(View.VISIBLE);
                    copyAllCalc.setVisibility(View.VISIBLE);
                    copyResult.setVisibility(View.VISIBLE);
                    shareCalcResult.setSelected(false);
                    copyCalcResult.setSelected(true);
                    break;

                default:
                    shareCalc.setVisibility(View.GONE);
                    shareAllCalc.setVisibility(View.GONE);
                    shareResult.setVisibility(View.GONE);
                    copyCalc.setVisibility(View.GONE);
                    copyAllCalc.setVisibility(View.GONE);
                    copyResult.setVisibility(View.GONE);
                    shareCalcResult.setSelected(false);
                    copyCalcResult.setSelected(false);
                    break;
            }
        };
        shareCalcResult.setOnClickListener(shareCopyListener);
        copyCalcResult.setOnClickListener(shareCopyListener);

        // One bundle and analytics instance serve all six action buttons, so each tap overwrites
        // the bundle's "action" entry before logging.
        Bundle bundle = new Bundle();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        ShareCalcListener shareListener = new ShareCalcListener(nameCheckBox, bundle, analytics, dialog);

        shareCalc.setOnClickListener(shareListener);
        shareAllCalc.setOnClickListener(shareListener);
        shareResult.setOnClickListener(shareListener);

        CopyCalcListener copyListener = new CopyCalcListener(dialog, nameCheckBox, bundle, analytics);
        copyCalc.setOnClickListener(copyListener);
        copyAllCalc.setOnClickListener(copyListener);
        copyResult.setOnClickListener(copyListener);

        // Cancel closes the sub-menu and detaches the observers without any action.
        dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(view -> {
            dialog.dismiss();
            onMenuClosed();
        });

        dialog.show();
    }

    /**
     * Shows a popup menu for saved variables
     *
     * @param adapter The adapter to be used for the RecyclerView
     */
    private static void showSavedVars(SavedCalculationAdapter adapter) {
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_overview_saved_variable);
        dialog.setCanceledOnTouchOutside(false);

        TextView shareVariable = dialog.findViewById(R.id.shareVariableButtonTV);
        TextView copyVariable = dialog.findViewById(R.id.copyVariableButtonTV);
        RecyclerView savedItems = dialog.findViewById(R.id.savedItemsRV);
        CheckBox nameCheckBox = dialog.findViewById(R.id.nameCheckBox);
        shareVariable.setEnabled(false);
        copyVariable.setEnabled(false);

        // Cleared on each opening, so a variable picked in an earlier sub-menu cannot be shared or
        // copied from this one.
        selectedVariable = null;
        SavedCalculationAdapter.OnItemSelectedListener listener = new SavedCalculationAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ListItem item) {
                if (item == null) {
                    selectedVariable = null;
                    shareVariable.setEnabled(false);
                    copyVariable.setEnabled(false);
                } else {
                    selectedVariable = item;
                    shareVariable.setEnabled(true);
                    copyVariable.setEnabled(true);
                }
            }
        };
        ItemEditDialogs.setup(activity, "ID_Variable", savedItems, adapter, listener, dialog);

        Bundle bundle = new Bundle();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(activity));

        // With a variable picked, the dialog closes, the observers are removed, and the value goes
        // to the share sheet, labelled with the variable's name only when the checkbox is ticked.
        shareVariable.setOnClickListener(v -> {
            if (selectedVariable != null) {
                dialog.dismiss();
                onMenuClosed();
                String labelText;
                if (nameCheckBox.isChecked()) {
                    labelText = selectedVariable.getName();
                } else {
                    labelText = "";
                }
                String formatValue = TextFormatter.formatLabeled(labelText, "", selectedVariable.getValue());
                ShareHelper.shareText(activity, formatValue);

                bundle.putString("action", "Share variable");
                analytics.logEvent("saved_variables", bundle);
            } else {
                shareVariable.setEnabled(false);
            }
        });

        copyVariable.setOnClickListener(v -> {
            // Copying follows the same steps as sharing, but places the text on the clipboard
            // under its own key.
            if (selectedVariable != null) {
                dialog.dismiss();
                onMenuClosed();
                String labelText;
                if (nameCheckBox.isChecked()) {
                    labelText = selectedVariable.getName();
                } else {
                    labelText = "";
                }
                String textToCopy = TextFormatter.formatLabeled(labelText, "", selectedVariable.getValue());
                ShareHelper.copyToClipboard(activity, "Copy_Variable_Key", textToCopy);
                bundle.putString("action", "Copy variable");
                analytics.logEvent("saved_variables", bundle);
            } else {
                copyVariable.setEnabled(false);
            }
        });

        dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(view -> {
            dialog.dismiss();
            onMenuClosed();
        });

        dialog.show();
    }

    // Removes the list observers registered by setup, if any are still attached
    private static void detachObservers() {
        // The null checks cover calls made before setup has fetched the view models. hasObservers
        // is true for any observer, and removing one that is not attached does nothing.
        if (subroutineModel != null && subroutineModel.getItems().hasObservers())
            subroutineModel.getItems().removeObserver(subroutineObserver);
        if (variableModel != null && variableModel.getItems().hasObservers())
            variableModel.getItems().removeObserver(variableObserver);
    }

    /**
     * Every closing path of all three menus calls this, so observers attached by setup do not
     * outlive the menu.
     */
    static void onMenuClosed() {
        detachObservers();
    }
}
