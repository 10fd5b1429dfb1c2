/*
 * Handles the save button of the variable edit dialog. When the name toggle is activated, it looks
 * the new name up among variables and leaves the outcome to VariableLookupCallback. Otherwise it
 * checks that the value is a number, fetches the variable by id, and passes a list item with the
 * new value to ItemEditor. The activated state set in showEditVariable alone picks the path.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.adapter;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculations;
import static com.torrorex.calculythm.editor.ItemEditDialogs.activity;
import static com.torrorex.calculythm.editor.ItemEditDialogs.listDialog;
import static com.torrorex.calculythm.editor.ItemEditDialogs.recyclerView;
import static com.torrorex.calculythm.editor.ItemEditDialogs.variableViewModel;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.dialogs.DialogUtils;

final class ConfirmEditClickListener implements View.OnClickListener {
    final EditText nameET; final TextView valueTV; final TextView editNameButtonTV;
    final Dialog dialog; final int position; final ListItem listItem;

    ConfirmEditClickListener(EditText nameET, TextView valueTV, TextView editNameButtonTV,
                             Dialog dialog, int position, ListItem listItem) {
        this.nameET = nameET;
        this.valueTV = valueTV;
        this.editNameButtonTV = editNameButtonTV;
        this.dialog = dialog;
        this.position = position;
        this.listItem = listItem;
    }

    @Override
    public void onClick(View view) {
        // Trimmed so leading or trailing spaces are not part of the name that is looked up.
        String name = nameET.getText().toString().trim();
        final String value = valueTV.getText().toString().trim();
        if (editNameButtonTV.isActivated()) { // is editing name
            ItemEditor itemEditor = new ItemEditor();
            FunctionConsumer variableNameCheck =
                    new VariableLookupCallback(this, itemEditor,
                            name);
            variableViewModel.findByName(variableNameCheck, name);
        } else { // is editing value
            // A value that is not a number (such as "-" or "2E") is refused, as when a variable is saved.
            try {
                // Only whether parsing succeeds matters. A comma is turned into a dot first, so
                // "3,5E-2" passes as 3.5E-2, while an empty value throws and is refused.
                Double.parseDouble(value.replace(",", "."));
            } catch (NumberFormatException e) {
                DialogUtils.showError(activity, "error_mess_invalid_entry");
                return;
            }
            FunctionConsumer cb = new FunctionConsumer() {
                @Override
                public void accept(VariableEntity variable) {
                    // The value is stored with a dot separator, whichever separator the display
                    // uses.
                    String valueToSave = value.replace(",", ".");
                    ListItem listItemToAdd = new ListItem(variable.getId(), "ID_Variable",
                            variable.getName(), "", "", valueToSave, "",
                            "", false, false);
                    ItemEditor itemEditor = new ItemEditor();
                    itemEditor.initChange("Edit_Var_Value_Key",
                            "", activity, adapter, listDialog, position,
                            recyclerView, calculations, listItemToAdd);
                }
            };
            variableViewModel.findById(cb, listItem.getId());
            // Dismiss
            dialog.dismiss();
            // These steps run as soon as findById returns, whether or not its callback has run
            // yet. They bring back the list with the edited row selected and in view.
            listDialog.show();
            adapter.setSelectedPosition(position);
            recyclerView.scrollToPosition(position);
        }
    }
}
