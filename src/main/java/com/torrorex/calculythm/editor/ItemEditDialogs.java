/*
 * Builds the edit dialogs for a list of saved calculations or variables and keeps the state they
 * share in static fields. setup stores the activity, list, adapter and list dialog, gets the view
 * models and attaches a swipe handler. A swipe reloads calculations and variables into the static
 * lists. Then a left swipe deletes, and a right swipe opens the rename dialog for calculations or
 * the name-or-value editor for variables. Save buttons hand off to lookup callbacks, which apply
 * the change through ItemEditor or open an overwrite warning that can return to the dialog it came
 * from.
 */
package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.List;
import java.util.Objects;

public class ItemEditDialogs {
    /**
     * Used to look calculations up by name and to load all of them when a swipe starts.
     */
    static FormulaViewModel calculationViewModel;
    /**
     * Used to find variables by name or id and to load all variables after a swipe.
     */
    static HistoryViewModel variableViewModel;
    /**
     * The dialog holding the list; hidden while an edit dialog is open and shown again on cancel.
     */
    static Dialog listDialog;
    /**
     * "ID_Subroutine" or "ID_Variable" decides which dialog a right swipe opens; any other value
     * makes a right swipe do nothing.
     */
    static String itemType;
    static RecyclerView recyclerView;
    static SavedCalculationAdapter adapter;
    static FragmentActivity activity;
    /**
     * Replaced on every swipe by the calculations loaded from the view model, and passed on to
     * ItemEditor by every edit path.
     */
    static List<Formula> calculations;
    /**
     * Rebuilt from all calculations on each swipe; both edit dialogs check typed names against it.
     */
    static List<ListItem> calculationItems;
    /**
     * Rebuilt from all variables on each swipe, before any edit dialog opens, and used in the same
     * name checks.
     */
    static List<ListItem> variableItems;



    /**
     * Stores the activity, adapter, list and its dialog in static fields and attaches the
     * swipe handler. A second call replaces the earlier state for every dialog shown afterwards.
     */
    public static void setup(FragmentActivity activity, String itemType, RecyclerView recyclerView, SavedCalculationAdapter adapter,
                             SavedCalculationAdapter.OnItemSelectedListener listener,
                             Dialog listDialog) {
        // Every dialog, callback and the swipe handler read these fields, so they hold the state
        // of one list at a time.
        ItemEditDialogs.activity = activity;
        ItemEditDialogs.itemType = itemType;
        ItemEditDialogs.recyclerView = recyclerView;
        ItemEditDialogs.adapter = adapter;
        ItemEditDialogs.listDialog = listDialog;
        // Set up view model
        calculationViewModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        variableViewModel = new ViewModelProvider(activity).get(HistoryViewModel.class);
        // Set up RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemSelectedListener(listener);
        // Scroll to bottom of list
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        // Must come after activity and recyclerView are stored, since it reads both.
        setupSwipeActions();
    }

    /**
     * The handler reads adapter, activity and calculationViewModel when a swipe happens, not when
     * it is attached.
     */
    private static void setupSwipeActions() {
        final Resources resources = activity.getResources();
        // No dragging, swipe in both directions
        ItemTouchHelper swipeAction = new ItemTouchHelper(new SwipeActionCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, resources));
        swipeAction.attachToRecyclerView(recyclerView);
    }

    //region CALCULATION
    static void showOverwriteCalculationWarning(Dialog parentDialog, int position,
                                                Formula calculation, ListItem listItem) {
        // Asks whether the existing calculation with the chosen name should be overwritten. No
        // reopens parentDialog, the rename dialog that the lookup only hid, so another name can be
        // chosen. Yes passes the item being renamed and a list item built from the existing
        // calculation to ItemEditor.initOverwrite.
        final Resources resources = activity.getResources();
        // Create dialog
        Dialog dialog = new Dialog(activity);
        // The dim is cleared and the window made transparent, so only the layout's own drawing
        // shows; a touch outside does not close the dialog.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warning_overwrite);
        dialog.setCanceledOnTouchOutside(false);
        TextView introTV = dialog.findViewById(R.id.introTV);
        TextView noButtonTV = dialog.findViewById(R.id.noButtonTV);
        TextView yesButtonTV = dialog.findViewById(R.id.yesButtonTV);

        introTV.setText(resources.getString(R.string.warning_overwrite_calculation));
        // Works because the lookup callback only hid parentDialog, so showing it again restores
        // the typed name.
        noButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentDialog.show();
            }
        });

        yesButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the overwrite starts; on this path parentDialog is not shown
                // again.
                dialog.dismiss();
                // Overwrite
                ListItem calcToOverwrite = new ListItem(
                        calculation.getId(),
                        "ID_Subroutine",
                        calculation.getName(),
                        calculation.getRawDisplay(),
                        calculation.getMainDisplay(),
                        calculation.getResult(),
                        calculation.getCalculationIds(),
                        calculation.getVariableIds(),
                        calculation.containsConversion(),
                        calculation.containsExchangeRate());
                ItemEditor itemEditor = new ItemEditor();
                itemEditor.initOverwrite("Edit_Overwrite_Calculation_Key",
                        activity, adapter, listDialog, position, recyclerView,
                        calculations, listItem, calcToOverwrite);
            }
        });
        dialog.show();
    }

    static void showOverwriteNotPossible(Dialog parentDialog) {
        // Tells the user the overwrite is refused because the item being renamed refers to that
        // calculation. OK only returns to parentDialog, so the user can pick another name.
        final Resources resources = activity.getResources();
        // Create dialog
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warning_error_ok);
        dialog.setCanceledOnTouchOutside(false);
        TextView introTV = dialog.findViewById(R.id.introTV);
        TextView okButtonTV = dialog.findViewById(R.id.okButtonTV);

        introTV.setText(resources.getString(R.string.error_overwrite_not_possible));
        okButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentDialog.show();
            }
        });
        dialog.show();
    }

    /**
     * Opens the rename dialog for the calculation at position. Each edit of the name is validated
     * against calculationItems and variableItems, and the result is shown as a warning. Save is
     * disabled for a circular reference or illegal characters. It stays enabled for a name already
     * in use, since saving then goes through the lookup that offers an overwrite.
     */
    static void showEditCalculationName(int position, ListItem calculation) {
        // Load all calculations; the result is not used here
        CalculationArrayConsumer calculationListConsumer = new CalculationArrayConsumer() {
            @Override
            public void accept(Formula[] formulas) {
            }
        };
        calculationViewModel.fetchAll(calculationListConsumer);
        // Create dialog
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_edit_calc_name);
        dialog.setCanceledOnTouchOutside(false);
        EditText nameET = dialog.findViewById(R.id.saveNameET);
        TextView saveButtonTV = dialog.findViewById(R.id.saveButtonTV);
        TextView warningTV = dialog.findViewById(R.id.warningTV);
        // Hidden until an edit produces a warning.
        warningTV.setVisibility(View.GONE);

        String oldName = calculation.getName();
        final String displayText = calculation.getDisplayText();
        ItemEditor itemEditor = new ItemEditor();
        List<ListItem> adapterItems = adapter.getItems();
        // Built from the edited calculation's display text before any typing; the clash case below
        // builds it again for the item whose name is typed.
        itemEditor.buildReferencePath(adapterItems, displayText, false);

        nameET.setText(oldName);
        // Puts the cursor at the end of the old name.
        nameET.setSelection(nameET.getText().length());
        // Added after setText, so filling in the old name does not trigger validation.
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = nameET.getText().toString().trim();
                if (inputText.isEmpty() && inputText.equals("")) {
                    // Empty or all-space input cannot be saved; the warning keeps whatever state
                    // it had.
                    saveButtonTV.setEnabled(false);
                } else {

                    // An empty result means the name is usable.
                    String warningType = ItemEditor.validateName(calculationItems, variableItems,
                            true, inputText);
                    final Resources resources = activity.getResources();
                    if (!warningType.equals("")) {
                        warningTV.setVisibility(View.VISIBLE);
                        switch (warningType) {
                            case "Circular_Reference":
                                warningTV.setText(resources.getString(R.string.warning_circular_ref));
                                saveButtonTV.setEnabled(false);
                                break;

                            case "Contains_Illegal_Characters":
                                warningTV.setText(resources.getString(R.string.warning_illegal_char));
                                saveButtonTV.setEnabled(false);
                                break;

                            case "Identical_Name_As_Calculation":
                                // Find item with identical name to find its DisplayText
                                String displayTextConflict = "";
                                // The loop keeps the last adapter item whose name matches ignoring
                                // case, so typing "Total" matches an item named "total". If
                                // nothing matches, the path is built from an empty display text.
                                List<ListItem> adapterItemList = adapter.getItems();
                                for (int i = 0; i < adapterItemList.size(); i++) {
                                    ListItem item = adapterItemList.get(i);
                                    if (inputText.toLowerCase().equals(item.getName().toLowerCase())) {
                                        displayTextConflict = item.getDisplayText();
                                    }
                                }
                                List<ListItem> adapterItems = adapter.getItems();
                                itemEditor.buildReferencePath(adapterItems, displayTextConflict, true);
                                // Validate again with the references of the conflicting item
                                warningType = ItemEditor.validateName(calculationItems, variableItems,
                                        true, inputText);
                                switch (warningType) {
                                    case "Circular_Reference":
                                        warningTV.setText(resources.getString(R.string.warning_circular_ref));
                                        saveButtonTV.setEnabled(false);
                                        break;

                                    case "Contains_Illegal_Characters":
                                        warningTV.setText(resources.getString(R.string.warning_illegal_char));
                                        saveButtonTV.setEnabled(false);
                                        break;

                                    case "Identical_Name_As_Calculation":
                                        warningTV.setText(resources.getString(R.string.warning_identical_name_calc));
                                        saveButtonTV.setEnabled(true);
                                        break;

                                    case "Identical_Name_As_Variable":
                                        warningTV.setText(resources.getString(R.string.warning_identical_name_var));
                                        saveButtonTV.setEnabled(true);
                                        break;

                                    // Any other result keeps the name-clash text and leaves save
                                    // as it was.
                                    default:
                                        warningTV.setText(resources.getString(R.string.warning_identical_name_calc));
                                        break;
                                }
                                break;

                            // A clash with a variable name keeps save enabled; the lookup on save
                            // only searches calculations, so a variable of this name is never
                            // offered for overwrite.
                            case "Identical_Name_As_Variable":
                                warningTV.setText(resources.getString(R.string.warning_identical_name_var));
                                saveButtonTV.setEnabled(true);
                                break;

                            // An unknown warning type shows an empty warning and leaves save
                            // unchanged.
                            default:
                                warningTV.setText("");
                                break;
                        }
                    } else {
                        saveButtonTV.setEnabled(true);
                        warningTV.setVisibility(View.GONE);
                    }
                }

            }
        });

        // Listen for button click events
        dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // Dismiss
                // Cancel reopens the list with the same row selected and scrolled into view.
                listDialog.show();
                adapter.setSelectedPosition(position);
                recyclerView.scrollToPosition(position);
            }
        });
        // The save click starts the name lookup, and the flow continues in
        // CalculationLookupCallback.
        saveButtonTV.setOnClickListener(
                new NameInputClickListener(nameET, dialog, position, calculation));
        dialog.show();
    }
    //endregion


    //region VARIABLE
    static void showOverwriteVariableWarning(Dialog parentDialog, int position,
                                             VariableEntity variable, ListItem listItem) {
        // Same flow as the calculation warning, but for a variable. No reopens parentDialog. Yes
        // passes the renamed item and a list item built from the existing variable, with empty
        // display fields and its value, to ItemEditor.initOverwrite.
        final Resources resources = activity.getResources();
        // Create dialog
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warning_overwrite);
        dialog.setCanceledOnTouchOutside(false);
        TextView introTV = dialog.findViewById(R.id.introTV);
        TextView noButtonTV = dialog.findViewById(R.id.noButtonTV);
        TextView yesButtonTV = dialog.findViewById(R.id.yesButtonTV);

        introTV.setText(resources.getString(R.string.warning_overwrite_variable));
        noButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentDialog.show();
            }
        });

        yesButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Overwrite
                ListItem variableToOverwrite = new ListItem(
                        variable.getId(),
                        "ID_Variable",
                        variable.getName(),
                        "",
                        "",
                        variable.getValue(),
                        "",
                        "",
                        false,
                        false);
                ItemEditor itemEditor = new ItemEditor();
                itemEditor.initOverwrite("Edit_Overwrite_Variable_Key",
                        activity, adapter, listDialog, position, recyclerView,
                        calculations, listItem, variableToOverwrite);
            }
        });
        dialog.show();
    }

    /**
     * Opens the variable editor at position, where the user first picks name or value with two
     * toggle buttons. The activated state of the name toggle later tells ConfirmEditClickListener
     * which change to save. The value is typed on an on-screen keypad and shown with the separator
     * chosen in MainActivity. The name is checked as it is typed. Starting to edit one side
     * disables the other side's toggle.
     */
    static void showEditVariable(int position, ListItem listItem) {
        // Create dialog
        Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_edit_variable);
        dialog.setCanceledOnTouchOutside(false);
        final EditText nameET = dialog.findViewById(R.id.saveNameET);
        final TextView valueTV = dialog.findViewById(R.id.saveValueTV);
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final TextView editNameBT = dialog.findViewById(R.id.editNameButtonTV);
        final TextView editValueBT = dialog.findViewById(R.id.editValueButtonTV);
        final TextView warningTV = dialog.findViewById(R.id.warningTV);
        final TextView oneTV = dialog.findViewById(R.id.oneTV);
        final TextView twoTV = dialog.findViewById(R.id.twoTV);
        final TextView threeTV = dialog.findViewById(R.id.threeTV);
        final TextView fourTV = dialog.findViewById(R.id.fourTV);
        final TextView fiveTV = dialog.findViewById(R.id.fiveTV);
        final TextView sixTV = dialog.findViewById(R.id.sixTV);
        final TextView sevenTV = dialog.findViewById(R.id.sevenTV);
        final TextView eightTV = dialog.findViewById(R.id.eightTV);
        final TextView nineTV = dialog.findViewById(R.id.nineTV);
        final TextView zeroTV = dialog.findViewById(R.id.zeroTV);
        final TextView digitTV = dialog.findViewById(R.id.digitTV);
        final ImageView backspaceIV = dialog.findViewById(R.id.backspaceIV);
        final TextView clearTV = dialog.findViewById(R.id.clearTV);
        final TextView posminTV = dialog.findViewById(R.id.posminTV);
        final TextView power10TV = dialog.findViewById(R.id.power10TV);
        final ConstraintLayout constraintLayout = dialog.findViewById(R.id.editValueCL);
        final LinearLayout firstColumnLL = dialog.findViewById(R.id.firstColumnLL);
        final LinearLayout secondColumnLL = dialog.findViewById(R.id.secondColumnLL);
        final LinearLayout thirdColumnLL = dialog.findViewById(R.id.thirdColumnLL);
        final LinearLayout fourthColumnLL = dialog.findViewById(R.id.fourthColumnLL);
        final TextView saveButtonTV = dialog.findViewById(R.id.saveButtonTV);

        // Hide both the name and the value editor until one is chosen
        oneTV.setVisibility(View.GONE);
        twoTV.setVisibility(View.GONE);
        threeTV.setVisibility(View.GONE);
        fourTV.setVisibility(View.GONE);
        fiveTV.setVisibility(View.GONE);
        sixTV.setVisibility(View.GONE);
        sevenTV.setVisibility(View.GONE);
        eightTV.setVisibility(View.GONE);
        nineTV.setVisibility(View.GONE);
        zeroTV.setVisibility(View.GONE);
        digitTV.setVisibility(View.GONE);
        backspaceIV.setVisibility(View.GONE);
        clearTV.setVisibility(View.GONE);
        posminTV.setVisibility(View.GONE);
        power10TV.setVisibility(View.GONE);
        constraintLayout.setVisibility(View.GONE);
        firstColumnLL.setVisibility(View.GONE);
        secondColumnLL.setVisibility(View.GONE);
        thirdColumnLL.setVisibility(View.GONE);
        fourthColumnLL.setVisibility(View.GONE);
        valueTV.setVisibility(View.GONE);
        nameET.setVisibility(View.GONE);
        // Nothing can be saved until something changes.
        saveButtonTV.setEnabled(false);
        warningTV.setVisibility(View.GONE);

        // Current name and value
        String oldName = listItem.getName().trim();
        // Compared with keypad input to decide whether save is possible.
        final String oldValue = listItem.getValue().trim();

        // Assign click listener to editNameBT and editValueBT
        editNameBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v here is always editNameBT, so this branch always runs: the keypad and value
                // are hidden, and the name field is shown.
                if (v.getId() == R.id.editNameButtonTV) {
                    oneTV.setVisibility(View.GONE);
                    twoTV.setVisibility(View.GONE);
                    threeTV.setVisibility(View.GONE);
                    fourTV.setVisibility(View.GONE);
                    fiveTV.setVisibility(View.GONE);
                    sixTV.setVisibility(View.GONE);
                    sevenTV.setVisibility(View.GONE);
                    eightTV.setVisibility(View.GONE);
                    nineTV.setVisibility(View.GONE);
                    zeroTV.setVisibility(View.GONE);
                    digitTV.setVisibility(View.GONE);
                    backspaceIV.setVisibility(View.GONE);
                    clearTV.setVisibility(View.GONE);
                    posminTV.setVisibility(View.GONE);
                    power10TV.setVisibility(View.GONE);
                    constraintLayout.setVisibility(View.GONE);
                    firstColumnLL.setVisibility(View.GONE);
                    secondColumnLL.setVisibility(View.GONE);
                    thirdColumnLL.setVisibility(View.GONE);
                    fourthColumnLL.setVisibility(View.GONE);
                    valueTV.setVisibility(View.GONE);
                    nameET.setVisibility(View.VISIBLE);
                    editNameBT.setSelected(true);
                    // Activated is the state ConfirmEditClickListener reads to choose the name
                    // path.
                    editNameBT.setActivated(true);
                    editValueBT.setSelected(false);
                    editValueBT.setActivated(false);
                } else {
                    oneTV.setVisibility(View.VISIBLE);
                    twoTV.setVisibility(View.VISIBLE);
                    threeTV.setVisibility(View.VISIBLE);
                    fourTV.setVisibility(View.VISIBLE);
                    fiveTV.setVisibility(View.VISIBLE);
                    sixTV.setVisibility(View.VISIBLE);
                    sevenTV.setVisibility(View.VISIBLE);
                    eightTV.setVisibility(View.VISIBLE);
                    nineTV.setVisibility(View.VISIBLE);
                    zeroTV.setVisibility(View.VISIBLE);
                    digitTV.setVisibility(View.VISIBLE);
                    backspaceIV.setVisibility(View.VISIBLE);
                    clearTV.setVisibility(View.VISIBLE);
                    posminTV.setVisibility(View.VISIBLE);
                    power10TV.setVisibility(View.VISIBLE);
                    constraintLayout.setVisibility(View.VISIBLE);
                    firstColumnLL.setVisibility(View.VISIBLE);
                    secondColumnLL.setVisibility(View.VISIBLE);
                    thirdColumnLL.setVisibility(View.VISIBLE);
                    fourthColumnLL.setVisibility(View.VISIBLE);
                    valueTV.setVisibility(View.VISIBLE);
                    nameET.setVisibility(View.GONE);
                    editNameBT.setSelected(false);
                    editNameBT.setActivated(false);
                    editValueBT.setSelected(true);
                    editValueBT.setActivated(true);
                }
            }
        });
        editValueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v here is always editValueBT, so the else branch always runs: the keypad and
                // value appear, the name field is hidden, and the value toggle is activated.
                if (v.getId() == R.id.editNameButtonTV) {
                    oneTV.setVisibility(View.GONE);
                    twoTV.setVisibility(View.GONE);
                    threeTV.setVisibility(View.GONE);
                    fourTV.setVisibility(View.GONE);
                    fiveTV.setVisibility(View.GONE);
                    sixTV.setVisibility(View.GONE);
                    sevenTV.setVisibility(View.GONE);
                    eightTV.setVisibility(View.GONE);
                    nineTV.setVisibility(View.GONE);
                    zeroTV.setVisibility(View.GONE);
                    digitTV.setVisibility(View.GONE);
                    backspaceIV.setVisibility(View.GONE);
                    clearTV.setVisibility(View.GONE);
                    posminTV.setVisibility(View.GONE);
                    power10TV.setVisibility(View.GONE);
                    constraintLayout.setVisibility(View.GONE);
                    firstColumnLL.setVisibility(View.GONE);
                    secondColumnLL.setVisibility(View.GONE);
                    thirdColumnLL.setVisibility(View.GONE);
                    fourthColumnLL.setVisibility(View.GONE);
                    valueTV.setVisibility(View.GONE);
                    nameET.setVisibility(View.VISIBLE);
                    editNameBT.setSelected(true);
                    editNameBT.setActivated(true);
                    editValueBT.setSelected(false);
                    editValueBT.setActivated(false);
                } else {
                    oneTV.setVisibility(View.VISIBLE);
                    twoTV.setVisibility(View.VISIBLE);
                    threeTV.setVisibility(View.VISIBLE);
                    fourTV.setVisibility(View.VISIBLE);
                    fiveTV.setVisibility(View.VISIBLE);
                    sixTV.setVisibility(View.VISIBLE);
                    sevenTV.setVisibility(View.VISIBLE);
                    eightTV.setVisibility(View.VISIBLE);
                    nineTV.setVisibility(View.VISIBLE);
                    zeroTV.setVisibility(View.VISIBLE);
                    digitTV.setVisibility(View.VISIBLE);
                    backspaceIV.setVisibility(View.VISIBLE);
                    clearTV.setVisibility(View.VISIBLE);
                    posminTV.setVisibility(View.VISIBLE);
                    power10TV.setVisibility(View.VISIBLE);
                    constraintLayout.setVisibility(View.VISIBLE);
                    firstColumnLL.setVisibility(View.VISIBLE);
                    secondColumnLL.setVisibility(View.VISIBLE);
                    thirdColumnLL.setVisibility(View.VISIBLE);
                    fourthColumnLL.setVisibility(View.VISIBLE);
                    valueTV.setVisibility(View.VISIBLE);
                    nameET.setVisibility(View.GONE);
                    editNameBT.setSelected(false);
                    editNameBT.setActivated(false);
                    editValueBT.setSelected(true);
                    editValueBT.setActivated(true);
                }
            }
        });

        // Setup initial value
        String decimal_separator_initial_value;
        // Stored values may use either separator; the shown value and the separator key use the
        // one set in MainActivity. Example: with comma as separator, "2.5" shows as "2,5".
        if (MainActivity.getDecimalSeparator()) { // Decimal separator will be ','
            if (oldValue.contains(".")) {
                decimal_separator_initial_value = oldValue.replace(".", ",");
            } else {
                decimal_separator_initial_value = oldValue;
            }
            digitTV.setText(",");
        } else { // Decimal separator will be '.'
            if (oldValue.contains(",")) {
                decimal_separator_initial_value = oldValue.replace(",", ".");
            } else {
                decimal_separator_initial_value = oldValue;
            }
            digitTV.setText(".");
        }
        // valueTV holds the working value that each key press reads back.
        valueTV.setText(decimal_separator_initial_value);

        // Define OnClickListener for TextViews
        View.OnClickListener textViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first key press disables the name toggle, so one save changes either the
                // name or the value.
                if (editNameBT.isEnabled()) {editNameBT.setEnabled(false);}
                // Work is done on a dot-separated string, which is converted back for display at
                // the end.
                String newValueString = valueTV.getText().toString().replace(",", ".");
                switch(v.getId()) {
                    case R.id.oneTV:
                        newValueString = newValueString + "1";
                        break;

                    case R.id.twoTV:
                        newValueString = newValueString + "2";
                        break;

                    case R.id.threeTV:
                        newValueString = newValueString + "3";
                        break;

                    case R.id.fourTV:
                        newValueString = newValueString + "4";
                        break;

                    case R.id.fiveTV:
                        newValueString = newValueString + "5";
                        break;

                    case R.id.sixTV:
                        newValueString = newValueString + "6";
                        break;

                    case R.id.sevenTV:
                        newValueString = newValueString + "7";
                        break;

                    case R.id.eightTV:
                        newValueString = newValueString + "8";
                        break;

                    case R.id.nineTV:
                        newValueString = newValueString + "9";
                        break;

                    case R.id.zeroTV:
                        newValueString = newValueString + "0";
                        break;

                    case R.id.digitTV:
                        // Can only have one digit separator
                        if (!newValueString.contains(".")) {
                            newValueString = newValueString + ".";
                        }
                        break;

                    case R.id.backspaceIV: // Remove last character
                        if (!newValueString.isEmpty()) {
                            newValueString = newValueString.substring(0, newValueString.length() - 1);
                        }
                        break;

                    case R.id.clearTV: // Clear everything
                        newValueString = "";
                        break;

                    case R.id.posminTV: // Toggle +/-
                        // With an exponent, only its sign flips: "2E5" becomes "2E-5" and back,
                        // "2E" becomes "2E-", and "-2E5" keeps its leading minus. Without one, a
                        // leading minus is added or removed: "3" becomes "-3".
                        if (newValueString.contains("E")) {
                            String exponentStartingWithE = newValueString
                                    .substring(newValueString.indexOf("E") + 1);
                            if (exponentStartingWithE.length() > 0) {
                                if (exponentStartingWithE.contains("-")) {
                                    newValueString = newValueString
                                            .substring(0, newValueString.indexOf("E") + 1)
                                            + exponentStartingWithE.replace("-", "");
                                } else {
                                    newValueString = newValueString
                                            .substring(0, newValueString.indexOf("E") + 1)
                                            + "-" + exponentStartingWithE;
                                }
                            } else {
                                newValueString = newValueString + "-";
                            }
                        } else {
                            if (newValueString.contains("-")) {
                                newValueString = newValueString.replace("-", "");
                            } else {
                                newValueString = "-" + newValueString;
                            }
                        }
                        break;

                    case R.id.power10TV: // Exponent input
                        // Allows at most one "E" and none straight after the separator: "12"
                        // becomes "12E", while "12." stays.
                        if (!newValueString.contains("E") && !newValueString.endsWith(".")) {
                            newValueString = newValueString + "E";
                        }
                        break;
                }
                // Save stays disabled while the value equals the old one or is empty. "-" alone
                // still enables it and is then refused by the number check on save.
                if (newValueString.trim().equals(oldValue) || newValueString.trim().equals("")) {
                    if (editNameBT.isEnabled()) {editNameBT.setEnabled(false);}
                    saveButtonTV.setEnabled(false);
                } else {
                    saveButtonTV.setEnabled(true);
                }
                // Verify that the correct decimal separator is used before displaying
                if (MainActivity.getDecimalSeparator() && newValueString.contains(".")) {
                    newValueString = newValueString.replace(".", ",");
                } else {
                    if (!MainActivity.getDecimalSeparator() && newValueString.contains(",")) {
                        newValueString = newValueString.replace(",", ".");
                    }
                }
                // The display string, with the user's separator, is what the next key press and
                // the save handler read.
                valueTV.setText(newValueString);
            }
        };
        // Set OnClickListener
        oneTV.setOnClickListener(textViewOnClickListener);
        twoTV.setOnClickListener(textViewOnClickListener);
        threeTV.setOnClickListener(textViewOnClickListener);
        fourTV.setOnClickListener(textViewOnClickListener);
        fiveTV.setOnClickListener(textViewOnClickListener);
        sixTV.setOnClickListener(textViewOnClickListener);
        sevenTV.setOnClickListener(textViewOnClickListener);
        eightTV.setOnClickListener(textViewOnClickListener);
        nineTV.setOnClickListener(textViewOnClickListener);
        zeroTV.setOnClickListener(textViewOnClickListener);
        digitTV.setOnClickListener(textViewOnClickListener);
        backspaceIV.setOnClickListener(textViewOnClickListener);
        clearTV.setOnClickListener(textViewOnClickListener);
        posminTV.setOnClickListener(textViewOnClickListener);
        power10TV.setOnClickListener(textViewOnClickListener);

        final Resources resources = activity.getResources();
        // The watcher is added after the old name is filled in, so that does not count as an edit.
        nameET.setText(oldName);
        nameET.setSelection(nameET.getText().length());
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a name disables the value toggle, the counterpart of the keypad disabling
                // the name toggle.
                if (editValueBT.isEnabled()) {editValueBT.setEnabled(false);}
                String inputText = nameET.getText().toString().trim();
                // Empty input disables save and hides any warning.
                if (inputText.isEmpty() && inputText.equals("")) {
                    saveButtonTV.setEnabled(false);
                    warningTV.setVisibility(View.GONE);
                } else {
                    // Same check as for calculations, but with false as third argument and without
                    // the second pass for a clashing name.
                    String warningType = ItemEditor.validateName(calculationItems, variableItems,
                            false, inputText);
                    if (!warningType.equals("")) {
                        warningTV.setVisibility(View.VISIBLE);
                        switch (warningType) {
                            // A clash with a calculation name keeps save enabled; the lookup on
                            // save only searches variables, so that calculation is never offered
                            // for overwrite.
                            case "Identical_Name_As_Calculation":
                                warningTV.setText(resources.getString(R.string.warning_identical_name_calc));
                                saveButtonTV.setEnabled(true);
                                break;

                            case "Circular_Reference":
                                warningTV.setText(resources.getString(R.string.warning_circular_ref));
                                saveButtonTV.setEnabled(false);
                                break;

                            case "Contains_Illegal_Characters":
                                warningTV.setText(resources.getString(R.string.warning_illegal_char));
                                saveButtonTV.setEnabled(false);
                                break;

                            case "Identical_Name_As_Variable":
                                warningTV.setText(resources.getString(R.string.warning_identical_name_var));
                                saveButtonTV.setEnabled(true);
                                break;

                            default:
                                warningTV.setText("");
                                break;
                        }
                    } else {
                        saveButtonTV.setEnabled(true);
                        warningTV.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Listen for button click events
        dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss
                dialog.dismiss();
                listDialog.show();
                adapter.setSelectedPosition(position);
                recyclerView.scrollToPosition(position);
            }
        });
        // Save reads nameET, valueTV and the name toggle's activated state.
        saveButtonTV.setOnClickListener(
                new ConfirmEditClickListener(nameET, valueTV, editNameBT, dialog,
                        position, listItem));
        dialog.show();
    }
    //endregion
}
