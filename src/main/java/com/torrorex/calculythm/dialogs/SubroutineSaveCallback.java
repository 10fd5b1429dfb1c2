/*
 * Finishes a subroutine save once the name lookup returns. A null result means the name is free:
 * the dialog closes, a Formula built from the session is inserted, and a success toast is shown.
 * Otherwise the dialog is hidden and the overwrite warning opens for the existing formula.
 */
package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.editor.RewardedAdManager;

class SubroutineSaveCallback implements CalculationConsumer {
    private final EditSaveClickListener parent;
    private final String name;

    SubroutineSaveCallback(EditSaveClickListener parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public void accept(final Formula result) {
        if (result == null) { //name entry not exists
            parent.dialog.dismiss();

            final Formula newSubr = new Formula(name, parent.session.getItems(), parent.session.getName(), parent.session.getSubtitle(), parent.session.getSummary(), parent.session.getIcon(), parent.session.getColor(), parent.session.isExpanded(), parent.session.isLocked());
            CalcDialogs.subroutineViewModel.insert(newSubr);

            RewardedAdManager.refreshCalculationBlacklist(CalcDialogs.activity);
            CalcDialogs.removeObservers();
            CalcDialogs.showSaveResultToast(true);
        } else { //name entry exists
            // Hidden rather than dismissed, because the same dialog object is handed to
            // showOverwriteCalcWarning.
            parent.dialog.hide();
            CalcDialogs.showOverwriteCalcWarning(parent.dialog, result, parent.session, CalcDialogs.subroutines);
        }
    }
}
