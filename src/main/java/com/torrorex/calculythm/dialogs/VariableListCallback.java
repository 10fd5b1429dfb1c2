/*
 * Turns the variable array into ListItem rows for variableAdapter, attaches LiveData observers to
 * both view models, and then opens a dialog. By this point the earlier steps of the chain have
 * already filled the shared CalcDialogs state it reads, such as subroutineAdapter.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Last step of the load chain started by VariableCountCallback: once subroutines and variables are
 * loaded, opens the dialog named in CalcDialogs.dialogName.
 */
class VariableListCallback implements FunctionArrayConsumer {
    private final SubroutineListCallback parent;

    VariableListCallback(SubroutineListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void accept(final VariableEntity[] result) {
        // Arrays.asList wraps the array as a fixed-size view; here it is only iterated.
        final List<VariableEntity> localVars = Arrays.asList(result);
        // Rebuilt on each load, so repeated loads do not duplicate rows.
        CalcDialogs.variableItems = new ArrayList<>();

        for (final VariableEntity var : localVars) {
            // Variables have no display texts or linked ids, so those fields are empty strings and
            // both flags are false. The variable's value fills the result slot.
            CalcDialogs.variableItems.add(
                new ListItem(var.getId(), "ID_Variable", var.getName(), "", "", var.getValue(), "", "", false, false)
            );
        }
        CalcDialogs.variableAdapter.setItems(CalcDialogs.variableItems);
        // The observers are attached only now, after both adapters hold data. They follow the
        // lifecycle of CalcDialogs.owner until CalcDialogs.removeObservers detaches them.
        CalcDialogs.subroutineViewModel.getItems().observe(CalcDialogs.owner, CalcDialogs.subroutinesUpdateObserver);
        CalcDialogs.variableViewModel.getItems().observe(CalcDialogs.owner, CalcDialogs.variablesObserver);

        // Any other dialogName opens nothing, though the items and observers have already been
        // set.
        switch (CalcDialogs.dialogName) {
            case "Dialog_Calc_History":
                CalcDialogs.showHistoryDialog(CalcDialogs.subroutineAdapter, CalcDialogs.variableAdapter, CalcDialogs.getPreviousTokenType(), CalcDialogs.calculation, CalcDialogs.recyclerView);
                break;

            case "Dialog_Insert_Dropdown":
                // The subroutine count comes from two callbacks up the chain, the variable count
                // from the direct parent.
                CalcDialogs.showInsertMenu(CalcDialogs.subroutineAdapter, CalcDialogs.variableAdapter, CalcDialogs.getPreviousTokenType(), CalcDialogs.enableSettings, parent.parent.subroutineCount, parent.variableCount);
                break;

            case "Dialog_Insert_Variable":
                // The variable count chooses between the picker and the info popup.
                if (parent.variableCount > 0) {
                    CalcDialogs.showInsertVariablePicker(CalcDialogs.variableAdapter, false);
                } else {
                    // With no saved variables, a plain info popup opens instead of the picker, and
                    // its OK button only dismisses it.
                    final Dialog dialog = new Dialog(CalcDialogs.activity);
                    Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.popup_info_no_saved_vars);

                    dialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
        }
    }
}
