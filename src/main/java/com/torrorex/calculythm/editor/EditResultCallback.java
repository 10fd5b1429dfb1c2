/*
 * Second step of an edit: given the earlier formula and the one fetched again, it runs an
 * OverwriteCalcTask with the impact sets and the editor's listener.
 */
package com.torrorex.calculythm.editor;

import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;

class EditResultCallback implements CalculationConsumer {

    final EditLookupCallback outer;
    final Formula original;

    EditResultCallback(EditLookupCallback outer, Formula original) {
        this.outer = outer;
        this.original = original;
    }


    @Override
    public void accept(Formula edited) {
        // If either lookup returned null the edit is dropped: the dialog closes, the edit step
        // finishes with the current list size and 0, and a not-found error dialog is shown.
        if (original != null && edited != null) {

            ItemEditor.OverwriteCalcTask changeCalcTask = new ItemEditor.OverwriteCalcTask(outer.impact, original, edited,
                    outer.editor.listener);
            changeCalcTask.execute();
        } else {
            outer.editor.dialog.dismiss();
            outer.editor.finishEditStep(outer.editor.listAdapter.getItemCount(), 0);
            outer.editor.showErrorDialog("Error_Edit_Key", "error_mess_calc_not_found");
        }
    }
}
