/*
 * Finishes a variable save or rename once the name lookup returns, and removes the observers first
 * on every path. If the name is free, an edit renames references, and a new variable is inserted
 * only if the session's name parses as a number. If the name is taken, the dialog is hidden and
 * the overwrite warning opens.
 */
package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.editor.RewardedAdManager;

class VariableSaveCallback implements FunctionConsumer {
    private final EditSaveClickListener parent;
    private final String name;

    VariableSaveCallback(EditSaveClickListener parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public void accept(final VariableEntity result) {
        boolean success = false;

        CalcDialogs.removeObservers();

        if (result == null) { //name entry not exists
            parent.dialog.dismiss();
            if (parent.isEdit) {
                CalcDialogs.renameVariableReferences(name, parent.session.getName());
                success = true;
            } else {
                try {
                    // The session's name is stored with the new variable, so it must parse as a
                    // double. "3.5" passes, while "abc" shows the failure toast and returns with
                    // the dialog already dismissed.
                    Double.parseDouble(parent.session.getName());
                } catch (Exception e) {
                    CalcDialogs.showSaveResultToast(false);
                    return;
                }
                CalcDialogs.variableViewModel.insert(new VariableEntity(name, parent.session.getName()));

                RewardedAdManager.refreshVariableBlacklist(CalcDialogs.activity);
                success = true;
            }
            CalcDialogs.showSaveResultToast(success);
        } else { //name entry exists
            parent.dialog.hide();
            CalcDialogs.showOverwriteVariableWarning(parent.dialog, result, parent.session, parent.isEdit, CalcDialogs.subroutines);
        }
    }
}
