/*
 * Handles the lookup of a variable by the name typed in the variable editor. If no variable has
 * that name, the editor passed in by ConfirmEditClickListener renames the item at once. Otherwise
 * the overwrite warning opens, with no check of references as done for calculations.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.adapter;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculations;
import static com.torrorex.calculythm.editor.ItemEditDialogs.activity;
import static com.torrorex.calculythm.editor.ItemEditDialogs.listDialog;
import static com.torrorex.calculythm.editor.ItemEditDialogs.recyclerView;
import static com.torrorex.calculythm.editor.ItemEditDialogs.showOverwriteVariableWarning;

import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;

class VariableLookupCallback implements FunctionConsumer {
    final ConfirmEditClickListener listener; final ItemEditor editor; final String name;

    VariableLookupCallback(ConfirmEditClickListener parent, ItemEditor editor, String name) {
        this.listener = parent;
        this.editor = editor;
        this.name = name;
    }

    @Override
    public void accept(VariableEntity resultVariable) {
        // Hidden, not dismissed, so the warning's no button can show it again.
        listener.dialog.hide();
        if (resultVariable == null) {
            // Only on this path is the dialog closed for good before the rename.
            listener.dialog.dismiss();
            editor.initChange("Edit_Name_No_Overwrite_Key", name, activity,
                    adapter, listDialog, listener.position, recyclerView,
                    calculations, listener.listItem);
        } else {
            showOverwriteVariableWarning(listener.dialog, listener.position, resultVariable,
                    listener.listItem);
        }
    }
}
