/*
 * Handles the result of looking up a calculation by the name typed in the rename dialog. It
 * decides whether the rename goes ahead at once, must first be confirmed as an overwrite, or is
 * refused. The NameInputClickListener that started the lookup supplies the dialog, position and
 * item being renamed, and list and view state come from the static fields of ItemEditDialogs.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.adapter;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculationItems;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculations;
import static com.torrorex.calculythm.editor.ItemEditDialogs.activity;
import static com.torrorex.calculythm.editor.ItemEditDialogs.listDialog;
import static com.torrorex.calculythm.editor.ItemEditDialogs.recyclerView;
import static com.torrorex.calculythm.editor.ItemEditDialogs.showOverwriteCalculationWarning;
import static com.torrorex.calculythm.editor.ItemEditDialogs.showOverwriteNotPossible;

import java.util.ArrayList;

import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;

class CalculationLookupCallback implements CalculationConsumer {
    /**
     * listener is the save-button handler that issued the lookup; name is the trimmed text it
     * read.
     */
    final NameInputClickListener listener; final String name;

    CalculationLookupCallback(NameInputClickListener parent, String name) {
        this.listener = parent;
        this.name = name;
    }

    @Override
    public void accept(Formula resultCalculation) {
        // Hidden rather than dismissed, so the no and OK buttons of the warning dialogs can show
        // it again.
        listener.dialog.hide();
        // No calculation carries this name, so the dialog is closed for good and the item is
        // renamed straight away.
        if (resultCalculation == null) {
            listener.dialog.dismiss();
            ItemEditor itemEditor = new ItemEditor();
            itemEditor.initChange("Edit_Name_No_Overwrite_Key",
                    name, activity, adapter, listDialog, listener.position,
                    recyclerView, calculations, listener.listItem);
        } else {
            boolean beingReferenced = false;
            // An existing calculation may be overwritten only if the item being renamed does not
            // use it. Its display text is turned by ItemEditor.parseIdList into a list of ids, and
            // an id equal to the found calculation's blocks the overwrite. Example: an item whose
            // list holds 7, renamed to the name of calculation 7, gets the not-possible message.
            // Empty display text skips the check.
            if (!listener.listItem.getDisplayText().equals("")) {
                ArrayList<Integer> childIDList =
                        ItemEditor.parseIdList(calculationItems,
                                listener.listItem.getDisplayText());
                if (childIDList.size() > 0) {
                    for (int i = 0; i < childIDList.size(); i++) {
                        // Compares calculation ids. Both sides are Integer and int, so the
                        // value is unboxed and compared numerically.
                        if (childIDList.get(i) == resultCalculation.getId()) {
                            beingReferenced = true;
                        }
                    }
                }
            }
            if (beingReferenced) {
                showOverwriteNotPossible(listener.dialog);
            } else {
                showOverwriteCalculationWarning(listener.dialog, listener.position,
                        resultCalculation, listener.listItem);
            }
        }
    }
}
