package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.calculation.ExpressionEditor;
import com.torrorex.calculythm.calculation.HistoryEntry;
import com.torrorex.calculythm.callbacks.CalculationCallback;
import com.torrorex.calculythm.callbacks.ListCallback;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.viewmodel.VariableViewModel;
import com.torrorex.calculythm.dialogs.CalcDialogs;
import com.torrorex.calculythm.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Renames, overwrites and deletes saved calculations and variables. Before a change it finds the
 * saved calculations and history entries that refer to the item and warns with their count; on
 * confirmation it rewrites those references, or pastes the item's content in place of the
 * references to an item it deletes, so nothing is left pointing at a missing item.
 */
public class ItemEditor implements CalculationCallback {
    // Names of the saved calculations that the calculation being saved or renamed refers to,
    // directly or through other saved calculations. Taking one of them as its name would make it
    // refer to itself.
    private static final ArrayList<String> referencePath = new ArrayList<>();

    Dialog dialog;
    Resources resources;
    ListItem selectedItem;
    ListItem targetItem;
    List<Session> variableList = new ArrayList<>();
    CalculationCallback listener = this;
    SavedCalculationAdapter listAdapter;
    Dialog listDialog;
    int position;
    FormulaViewModel calcViewModel;
    /**
     * Used here for VariableEntity updates and deletes.
     */
    private HistoryViewModel variableViewModel;
    /**
     * Used here to fetch the history Sessions and to store the rewritten ones.
     */
    private VariableViewModel historyViewModel;
    private FragmentActivity activity;
    private List<Formula> calculations;
    private String action;
    private String newName;
    // Keeps the saved calculations current while an edit is under way.
    private final Observer<List<Formula>> referencesObserver = new Observer<List<Formula>>() {
        @Override
        public void onChanged(List<Formula> formulas) {
            calculations = formulas;
        }
    };

    /**
     * Returns "" for a usable name, else why it is not: "Contains_Illegal_Characters" (only
     * letters, digits and spaces are allowed, since names are written into the reference markup),
     * "Circular_Reference" (a calculation in the reference path has this name),
     * "Identical_Name_As_Calculation" or "Identical_Name_As_Variable" (names compare ignoring case).
     */
    public static String validateName(List<ListItem> calcItems, List<ListItem> varItems, boolean isCalculation, String name) {
        // The + needs at least one character, so an empty name is reported as
        // Contains_Illegal_Characters. A name of only spaces passes this check, and a null name
        // throws.
        if (!name.matches("[\\p{L}\\p{N} ]+")) return "Contains_Illegal_Characters";
        if (isCalculation) {
            // Only calculations are checked against the path. Variables never are.
            for (String pathName : referencePath) {
                if (pathName.equalsIgnoreCase(name)) return "Circular_Reference";
            }
        }
        boolean calculationClash = hasName(calcItems, name);
        boolean variableClash = hasName(varItems, name);
        // When both lists hold the name, the message follows the kind being named. Suppose a
        // calculation and a variable are both called "Rate": a new variable "Rate" gets
        // Identical_Name_As_Variable, and a new calculation "Rate" gets
        // Identical_Name_As_Calculation.
        if (calculationClash && (isCalculation || !variableClash)) return "Identical_Name_As_Calculation";
        if (variableClash) return "Identical_Name_As_Variable";
        return "";
    }

    private static boolean hasName(List<ListItem> items, String name) {
        for (ListItem item : items) {
            if (item.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Stores the names of the calculations reached from calcIdsText (",3,7,") for validateName;
     * extend adds them to the path already built instead of starting a new one.
     */
    public void buildReferencePath(List<ListItem> calcItems, String calcIdsText, boolean extend) {
        // The path is static, so every ItemEditor shares it. It lasts until the next call without
        // extend.
        if (!extend) referencePath.clear();
        for (int id : parseIdList(calcItems, calcIdsText)) {
            for (ListItem item : calcItems) {
                // Ids with no item in calcItems add no name. Duplicate names do no harm, since
                // validateName only asks whether any entry matches.
                if (item.getId() == id) referencePath.add(item.getName());
            }
        }
    }

    /**
     * The ids in calcIdsText and, through calcItems, the ids those calculations refer to in turn.
     */
    public static ArrayList<Integer> parseIdList(List<ListItem> calcItems, String calcIdsText) {
        ArrayList<Integer> ids = new ArrayList<>();
        addIds(ids, calcIdsText);
        // The list grows while it is walked, so nested references are followed as well.
        for (int i = 0; i < ids.size(); i++) {
            for (ListItem item : calcItems) {
                // A calculation item's display text is read as its own id list. addIds skips ids
                // already present, so cycles end: ",3," with 3 holding ",7," and 7 holding ",3,"
                // gives [3, 7].
                if (item.getId() == ids.get(i)) addIds(ids, item.getDisplayText());
            }
        }
        return ids;
    }

    private static void addIds(ArrayList<Integer> ids, String idsText) {
        // ",3,7," splits into "", "3" and "7". Empty parts are skipped, and any other non-numeric
        // part throws NumberFormatException.
        for (String part : idsText.split(",")) {
            if (!part.isEmpty() && !ids.contains(Integer.parseInt(part))) ids.add(Integer.parseInt(part));
        }
    }

    /**
     * Saving under the name of an existing item: the existing calculation takes the new content,
     * or the existing variable the new value, under its own id and name, so references to it stay
     * valid. A variable saved from the active calculation is then referenced there.
     */
    public void initSaveOverwrite(FragmentActivity activity, Dialog saveDialog, List<Formula> calculations,
                                  VariableEntity existingVariable, Formula existingCalculation, Session data,
                                  ListCallback listCallback, boolean showUseChoice) {
        saveDialog.dismiss();
        ViewModelProvider provider = new ViewModelProvider(activity);
        if (existingCalculation != null) {
            Formula overwritten = new Formula(existingCalculation.getName(), data.getItems(), data.getName(),
                    data.getSubtitle(), data.getSummary(), data.getIcon(), data.getColor(), data.isExpanded(), data.isLocked());
            // The existing id makes update replace the stored calculation rather than add a new
            // one.
            overwritten.setId(existingCalculation.getId());
            provider.get(FormulaViewModel.class).update(overwritten);
        } else {
            VariableEntity overwritten = new VariableEntity(existingVariable.getName(), data.getName());
            overwritten.setId(existingVariable.getId());
            provider.get(HistoryViewModel.class).update(overwritten);
            if (showUseChoice) {
                ArrayList<String> reference = new ArrayList<>();
                reference.add(data.getName());
                // The reference carries the existing variable's id and name, built as reference()
                // builds it, so it points at the overwritten variable.
                reference.add(reference("ID_Variable", existingVariable.getId(), existingVariable.getName()));
                listCallback.onListChosen("Change_Variable_Reference", reference, null, false);
            }
        }
        CalcDialogs.removeObservers();
        CalcDialogs.showSaveResultToast(true);
    }

    /**
     * Renaming item to the name of target ("Edit_Overwrite_Calculation_Key" or
     * "Edit_Overwrite_Variable_Key"): target is deleted and item, under target's name, takes the
     * references to both.
     */
    public void initOverwrite(String actionKey, FragmentActivity activity, SavedCalculationAdapter adapter, Dialog listDialog,
                         int position, RecyclerView recyclerView, List<Formula> calculations, ListItem item, ListItem target) {
        init(actionKey, target.getName(), activity, adapter, listDialog, position, calculations, item, target);
        // This must run after init, which sets the items and the calculations that
        // referringCalculationIds reads.
        historyViewModel.fetchAll(new ModifyWarningCallback(this, referringCalculationIds(), target.getName(), recyclerView));
    }

    /**
     * Deletes item ("Delete_Key"), renames it to a free name ("Edit_Name_No_Overwrite_Key") or
     * stores the new value it carries ("Edit_Var_Value_Key").
     */
    public void initChange(String actionKey, String newName, FragmentActivity activity, SavedCalculationAdapter adapter,
                           Dialog listDialog, int position, RecyclerView recyclerView, List<Formula> calculations, ListItem item) {
        init(actionKey, newName, activity, adapter, listDialog, position, calculations, item, null);
        // targetItem is null here, so only references to item are counted.
        historyViewModel.fetchAll(new AssessWarningCallback(this, actionKey, referringCalculationIds(), newName, recyclerView));
    }

    /**
     * Every field of the edit is overwritten, so one ItemEditor carries one edit at a time.
     */
    private void init(String actionKey, String name, FragmentActivity activity, SavedCalculationAdapter adapter, Dialog listDialog,
                      int position, List<Formula> calculations, ListItem item, ListItem target) {
        this.action = actionKey;
        this.newName = name;
        this.activity = activity;
        this.listAdapter = adapter;
        this.listDialog = listDialog;
        this.position = position;
        this.calculations = calculations;
        this.selectedItem = item;
        this.targetItem = target;
        resources = activity.getResources();
        ViewModelProvider provider = new ViewModelProvider(activity);
        calcViewModel = provider.get(FormulaViewModel.class);
        variableViewModel = provider.get(HistoryViewModel.class);
        historyViewModel = provider.get(VariableViewModel.class);
        // Once the activity is started, LiveData delivers its current list at once and replaces
        // the calculations passed in. The observer stays until finishEditStep.
        calcViewModel.getItems().observe(activity, referencesObserver);

        dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_item_impact);
        // Touches outside do not close the dialog. The back key still can, since the dialog
        // remains cancelable.
        dialog.setCanceledOnTouchOutside(false);
    }

    // Ids of the saved calculations whose tokens refer to the selected or the target item.
    private ArrayList<String> referringCalculationIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Formula calculation : calculations) {
            if (refersTo(calculation.getTokens(), selectedItem) || (targetItem != null && refersTo(calculation.getTokens(), targetItem))) {
                ids.add(String.valueOf(calculation.getId()));
            }
        }
        return ids;
    }

    /**
     * Result of the impact tasks: shows the count and the confirm (or, for a delete, the paste)
     * button, or goes straight on when nothing refers to the item.
     */
    @Override
    public void onCalculationSaved(String step, ImpactSets impact, String name, int calculationCount, int historyCount, String itemName) {
        // OverwriteCalcTask reports with this step once the references are rewritten. Only then is
        // the target deleted, and one item leaves the list.
        if (step.equals("Overwrite_Calculation_Key")) {
            deleteItem(targetItem);
            applyChanges(impact, 1);
            return;
        }
        for (Formula calculation : calculations) {
            // An overwritten calculation is deleted, so its own references are not rewritten.
            boolean overwritten = targetItem != null && targetItem.getType().equals("ID_Subroutine")
                    && calculation.getId() == targetItem.getId();
            if (impact.calculationIds.contains(String.valueOf(calculation.getId())) && !overwritten) {
                impact.calculations.add(calculation);
            }
        }
        if (impact.calculations.isEmpty() && impact.sessions.isEmpty()) {
            applyAction(impact);
            return;
        }
        TextView intro = dialog.findViewById(R.id.introTV);
        // The calculation count is taken after the overwritten calculation has been filtered out.
        intro.append("\n" + resources.getString(R.string.assess_impact_count, impact.calculations.size(), impact.sessions.size()));
        if (action.equals("Delete_Key")) {
            View include = dialog.findViewById(R.id.includeButtonTV);
            include.setVisibility(View.VISIBLE);
            // A delete with references shows the include button in place of confirm.
            include.setOnClickListener(new IncludeClickListener(this, dialog, selectedItem.getType(), impact));
        } else {
            View confirm = dialog.findViewById(R.id.confirmButtonTV);
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyAction(impact);
                }
            });
        }
    }

    private void applyAction(ImpactSets impact) {
        String type = selectedItem.getType();
        switch (action) {
            case "Delete_Key": // nothing refers to the item
                deleteItem(selectedItem);
                applyChanges(impact, 1);
                break;
            case "Edit_Name_No_Overwrite_Key":
                // Renaming keeps the id and changes only the name in each reference, for example
                // id 5 from "Tax" to "Duty".
                rewrite(impact, marker(type, selectedItem.getId()), reference(type, selectedItem.getId(), newName));
                if (type.equals("ID_Subroutine")) {
                    // This is added after the rewrite, so its own tokens are not scanned.
                    // findCalculation returns null when the id is not in calculations, and setName
                    // then throws.
                    Formula renamed = findCalculation(selectedItem.getId());
                    renamed.setName(newName);
                    impact.calculations.add(renamed);
                } else {
                    saveVariable(selectedItem.getId(), newName, selectedItem.getValue());
                }
                applyChanges(impact, 0);
                break;
            case "Edit_Var_Value_Key":
                // References hold only the id and name, so the tokens need no rewrite.
                // applyChanges still rebuilds and stores every referring item.
                saveVariable(selectedItem.getId(), selectedItem.getName(), selectedItem.getValue());
                applyChanges(impact, 0);
                break;
            case "Edit_Overwrite_Calculation_Key":
                // The stored target is fetched first. The target itself is deleted only when
                // onCalculationSaved gets "Overwrite_Calculation_Key".
                calcViewModel.fetchById(new EditLookupCallback(this, impact), targetItem.getId());
                break;
            case "Edit_Overwrite_Variable_Key":
                // Both markers end up as one reference. With selected id 4 and target id 9 named
                // "Tax", tokens for 9 and for 4 both become reference(type, 4, "Tax").
                String reference = reference(type, selectedItem.getId(), targetItem.getName());
                rewrite(impact, marker(type, targetItem.getId()), reference);
                rewrite(impact, marker(type, selectedItem.getId()), reference);
                // The target is removed before the selected variable takes its name.
                deleteItem(targetItem);
                saveVariable(selectedItem.getId(), targetItem.getName(), selectedItem.getValue());
                applyChanges(impact, 1);
                break;
        }
    }

    /**
     * Puts content in place of every reference that starts with marker, then deletes the selected
     * item.
     */
    void showPasteDeleteProgress(ImpactSets impact, String marker, ArrayList<String> content) {
        for (Formula calculation : impact.calculations) {
            calculation.setTokens(pasteContent(calculation.getTokens(), marker, content));
        }
        for (Session session : impact.sessions) {
            session.setItems(pasteContent(session.getItems(), marker, content));
        }
        // The item is deleted only after every reference has been replaced in memory. applyChanges
        // then stores the replaced items.
        deleteItem(selectedItem);
        applyChanges(impact, 1);
    }

    // Rebuilds the texts and id lists of the rewritten items from their tokens and stores them.
    private void applyChanges(ImpactSets impact, int removedItems) {
        for (Formula calculation : impact.calculations) {
            HistoryEntry display = ExpressionEditor.buildDisplay(calculation.getTokens(), activity);
            calculation.setRawDisplay(display.getRawText());
            calculation.setMainDisplay(display.getDisplayMarkup());
            // Tokens with references to calculations 3 and 7 give ",3,7,".
            calculation.setCalculationIds(collectIds(calculation.getTokens(), "#SUBROUTINE_INCLUDED_", "\u2329"));
            calculation.setVariableIds(collectIds(calculation.getTokens(), "#VARIABLE_INCLUDED_", "\u2217"));
            calcViewModel.update(calculation);
        }
        for (Session session : impact.sessions) {
            HistoryEntry display = ExpressionEditor.buildDisplay(session.getItems(), activity);
            session.setSummary(display.getRawText());
            session.setSubtitle(display.getDisplayMarkup());
            // A session takes the same id lists, in its icon and color fields.
            session.setIcon(collectIds(session.getItems(), "#SUBROUTINE_INCLUDED_", "\u2329"));
            session.setColor(collectIds(session.getItems(), "#VARIABLE_INCLUDED_", "\u2217"));
            historyViewModel.update(session);
        }
        // removedItems is subtracted from the adapter's current count. Removing the only item
        // gives 0, which closes the list dialog.
        finishEditStep(listAdapter.getItemCount() - removedItems, removedItems);
    }

    private Formula findCalculation(int id) {
        for (Formula calculation : calculations) {
            if (calculation.getId() == id) return calculation;
        }
        return null;
    }

    private void deleteItem(ListItem item) {
        if (item.getType().equals("ID_Subroutine")) {
            calcViewModel.remove(findCalculation(item.getId()));
        } else {
            VariableEntity variable = new VariableEntity(item.getName(), item.getValue());
            variable.setId(item.getId());
            variableViewModel.delete(variable);
        }
    }

    private void saveVariable(int id, String name, String value) {
        VariableEntity variable = new VariableEntity(name, value);
        variable.setId(id);
        variableViewModel.update(variable);
    }

    /**
     * Closes the edit step: the list dialog comes back while it has items, and the free-tier locks
     * are recounted after a removal.
     */
    void finishEditStep(int remainingItems, int removedItems) {
        dialog.dismiss();
        // The observer is removed before the list dialog comes back, so later changes no longer
        // replace calculations.
        clearReferencesObserver();
        if (remainingItems > 0) {
            listDialog.show();
        } else {
            listDialog.dismiss();
        }
        if (removedItems > 0) {
            // The selected item's type chooses which count is refreshed.
            if (selectedItem.getType().equals("ID_Subroutine")) RewardedAdManager.refreshCalculationBlacklist(activity);
            else RewardedAdManager.refreshVariableBlacklist(activity);
        }
    }

    void showErrorDialog(String key, String messageKey) {
        DialogUtils.showError(activity, messageKey);
    }

    void clearReferencesObserver() {
        calcViewModel.getItems().removeObserver(referencesObserver);
    }

    // The start of a reference to the item, up to the mark that opens its name.
    static String marker(String type, int id) {
        // Any type other than "ID_Subroutine" is treated as a variable. For example,
        // marker("ID_Subroutine", 3) is "#SUBROUTINE_INCLUDED_3" followed by the opening mark.
        return type.equals("ID_Subroutine") ? "#SUBROUTINE_INCLUDED_" + id + "\u2329" : "#VARIABLE_INCLUDED_" + id + "\u2217";
    }

    static String reference(String type, int id, String name) {
        // A calculation's name closes with a separate mark. A variable's name closes with the same
        // mark that opened it.
        return type.equals("ID_Subroutine") ? marker(type, id) + name + "\u232a" : marker(type, id) + name + "\u2217";
    }

    static boolean refersTo(List<String> tokens, ListItem item) {
        String marker = marker(item.getType(), item.getId());
        for (String token : tokens) {
            // The mark right after the id keeps id 3 from matching a reference to id 31.
            if (token.contains(marker)) return true;
        }
        return false;
    }

    static ArrayList<Session> referringSessions(List<Session> sessions, ListItem selected, ListItem target) {
        ArrayList<Session> referring = new ArrayList<>();
        for (Session session : sessions) {
            if (refersTo(session.getItems(), selected) || (target != null && refersTo(session.getItems(), target))) {
                referring.add(session);
            }
        }
        return referring;
    }

    // Replaces each reference starting with marker by newReference, keeping its sign and percent tags.
    static void rewrite(ImpactSets impact, String marker, String newReference) {
        for (Formula calculation : impact.calculations) {
            calculation.setTokens(replaceReference(calculation.getTokens(), marker, newReference));
        }
        for (Session session : impact.sessions) {
            session.setItems(replaceReference(session.getItems(), marker, newReference));
        }
    }

    static ArrayList<String> replaceReference(List<String> tokens, String marker, String newReference) {
        // The close follows from the marker's last character. The calculation opening mark pairs
        // with its closing mark, and anything else pairs with the variable mark.
        String close = marker.endsWith("\u2329") ? "\u232a" : "\u2217";
        ArrayList<String> result = new ArrayList<>();
        for (String token : tokens) {
            int start = token.indexOf(marker);
            if (start >= 0) {
                // The search starts after the marker, so a variable's opening mark is not taken as
                // its close. Only the first reference in a token is replaced. The text before and
                // after it, such as "ID_PosMin_" or "_Operation_Percent", is kept.
                int end = token.indexOf(close, start + marker.length());
                token = token.substring(0, start) + newReference + token.substring(end + 1);
            }
            result.add(token);
        }
        return result;
    }

    /**
     * Puts content in place of each reference starting with marker, as the calculation processor
     * expands it: a calculation in brackets, a variable as its value, with the sign and percent.
     */
    static ArrayList<String> pasteContent(List<String> tokens, String marker, List<String> content) {
        ArrayList<String> result = new ArrayList<>();
        for (String token : tokens) {
            if (!token.contains(marker)) {
                result.add(token);
                continue;
            }
            boolean negative = token.contains("ID_PosMin_");
            String percent = token.contains("_Operation_Percent") ? "_Operation_Percent" : "";
            if (marker.startsWith("#SUBROUTINE_INCLUDED_")) {
                // The sign goes on the opening bracket and the percent on the closing one, so both
                // apply to the whole pasted calculation.
                result.add(negative ? "ID_PosMin_(" : "(");
                result.addAll(content);
                result.add(")" + percent);
            } else {
                // Only the first content entry is used for a variable, so content must not be
                // empty.
                String value = content.get(0);
                // A negative reference flips the value's sign: "-5" becomes "5", and "5" becomes
                // "ID_PosMin_5". With percent, "5" becomes "5_Operation_Percent".
                if (negative) value = value.startsWith("-") ? value.substring(1) : "ID_PosMin_" + value;
                result.add(value + percent);
            }
        }
        return result;
    }

    // The ids the tokens refer to directly, as ",3,7,".
    static String collectIds(List<String> tokens, String prefix, String mark) {
        StringBuilder ids = new StringBuilder();
        for (String token : tokens) {
            if (token.contains(prefix)) {
                // The id lies between the prefix and the first mark in the token.
                // "#VARIABLE_INCLUDED_12" followed by the mark and a name gives ",12,".
                ids.append(",").append(token, token.indexOf(prefix) + prefix.length(), token.indexOf(mark)).append(",");
            }
        }
        String text = ids.toString();
        // Adjacent entries leave doubled commas, so ",3,,7," becomes ",3,7,". Repeated ids are
        // kept, and tokens with no references give "".
        while (text.contains(",,")) {
            text = text.replace(",,", ",");
        }
        return text;
    }

    /**
     * The saved calculations (by id, and once the assessment is done as formulas) and the history
     * entries that refer to the edited items.
     */
    public static class ImpactSets {
        final ArrayList<String> calculationIds;
        final ArrayList<Session> sessions;
        /**
         * Filled by onCalculationSaved from calculationIds, and by OverwriteCalcTask with the
         * edited calculation.
         */
        final ArrayList<Formula> calculations = new ArrayList<>();

        ImpactSets(ArrayList<String> calculationIds, ArrayList<Session> sessions) {
            this.calculationIds = calculationIds;
            this.sessions = sessions;
        }
    }

    /**
     * Finds the history entries that refer to the selected item.
     */
    static class CalcImpactTask extends AsyncTask<Void, Void, ImpactSets> {
        private final String action;
        private final String name;
        private final ArrayList<String> calculationIds;
        private final List<Session> sessions;
        private final ListItem selected;
        private final CalculationCallback listener;

        CalcImpactTask(String action, String name, ArrayList<String> calculationIds, List<Session> sessions,
                       ListItem selected, CalculationCallback listener) {
            this.action = action;
            this.name = name;
            this.calculationIds = calculationIds;
            this.sessions = sessions;
            this.selected = selected;
            this.listener = listener;
        }

        @Override
        protected ImpactSets doInBackground(Void... voids) {
            // Target is passed as null, so only sessions referring to the selected item are found.
            return new ImpactSets(calculationIds, referringSessions(sessions, selected, null));
        }

        @Override
        protected void onPostExecute(ImpactSets impact) {
            // Reports with the action it was given, so onCalculationSaved carries on with that
            // action.
            listener.onCalculationSaved(action, impact, name, impact.calculationIds.size(), impact.sessions.size(), selected.getName());
        }
    }

    /**
     * Finds the history entries that refer to the selected item or to the target it overwrites.
     */
    static class VariableImpactTask extends AsyncTask<Void, Void, ImpactSets> {
        private final String name;
        private final ArrayList<String> calculationIds;
        private final List<Session> sessions;
        private final ListItem selected;
        private final ListItem target;
        private final CalculationCallback listener;

        VariableImpactTask(String name, ArrayList<String> calculationIds, List<Session> sessions, ListItem selected,
                           ListItem target, CalculationCallback listener) {
            this.name = name;
            this.calculationIds = calculationIds;
            this.sessions = sessions;
            this.selected = selected;
            this.target = target;
            this.listener = listener;
        }

        @Override
        protected ImpactSets doInBackground(Void... voids) {
            return new ImpactSets(calculationIds, referringSessions(sessions, selected, target));
        }

        @Override
        protected void onPostExecute(ImpactSets impact) {
            // The step is always "Edit_Overwrite_Key". onCalculationSaved handles it on its common
            // path, not as "Overwrite_Calculation_Key".
            listener.onCalculationSaved("Edit_Overwrite_Key", impact, name, impact.calculationIds.size(), impact.sessions.size(), selected.getName());
        }
    }

    /**
     * Overwrites the calculation original with edited: the references to either now name edited's
     * id under original's name, and edited takes that name.
     */
    static class OverwriteCalcTask extends AsyncTask<Void, Void, ImpactSets> {
        private final ImpactSets impact;
        private final Formula original;
        private final Formula edited;
        private final CalculationCallback listener;

        OverwriteCalcTask(ImpactSets impact, Formula original, Formula edited, CalculationCallback listener) {
            this.impact = impact;
            this.original = original;
            this.edited = edited;
            this.listener = listener;
        }

        @Override
        protected ImpactSets doInBackground(Void... voids) {
            String reference = reference("ID_Subroutine", edited.getId(), original.getName());
            // Both markers become one reference under edited's id. With original id 9 named "Tax"
            // and edited id 4, every referring item gets reference("ID_Subroutine", 4, "Tax").
            rewrite(impact, marker("ID_Subroutine", original.getId()), reference);
            rewrite(impact, marker("ID_Subroutine", edited.getId()), reference);
            edited.setName(original.getName());
            // Added after the rewrites, so edited's own tokens are not scanned.
            impact.calculations.add(edited);
            return impact;
        }

        @Override
        protected void onPostExecute(ImpactSets impact) {
            listener.onCalculationSaved("Overwrite_Calculation_Key", impact, original.getName(),
                    impact.calculations.size(), impact.sessions.size(), edited.getName());
        }
    }
}
