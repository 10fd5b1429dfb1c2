/*
 * Handles the save tap of the name dialog. It trims the entered name, asks the view model chosen
 * by CalcDialogs.itemType whether that name exists, and passes itself on so the save callback can
 * reach the dialog, the session and isEdit.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.torrorex.calculythm.db.model.Session;

final class EditSaveClickListener implements View.OnClickListener {
    private final EditText nameInput;
    final Dialog dialog;
    final Session session;
    final boolean isEdit;

    EditSaveClickListener(EditText nameInput, Dialog dialog, Session session, boolean isEdit) {
        this.nameInput = nameInput;
        this.dialog = dialog;
        this.session = session;
        this.isEdit = isEdit;
    }

    @Override
    public void onClick(View v) {
        final String name = nameInput.getText().toString().trim();

        // For any other itemType the tap does nothing.
        if (CalcDialogs.itemType.equals("ID_Subroutine")) {
            CalcDialogs.subroutineViewModel.findByName(new SubroutineSaveCallback(this, name), name);
        } else if (CalcDialogs.itemType.equals("ID_Variable")) {
            CalcDialogs.variableViewModel.findByName(new VariableSaveCallback(this, name), name);
        }
    }
}
