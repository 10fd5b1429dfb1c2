/*
 * Turns the loaded Formula array into the shared CalcDialogs.subroutines list and one ListItem per
 * formula, and fills subroutineAdapter. It then requests all variables with itself as parent, so
 * VariableListCallback can read variableCount and, through parent, the subroutine count.
 */
package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.model.Formula;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Second to last step of the chain: stores the variable count, loads the subroutine list, then
 * starts the variable list load.
 */
class SubroutineListCallback implements CalculationArrayConsumer {
    final SubroutineCountCallback parent;
    final int variableCount;

    SubroutineListCallback(SubroutineCountCallback parent, int count) {
        this.parent = parent;
        this.variableCount = count;
    }

    @Override
    public void accept(final Formula[] result) {
        // Copied into a new ArrayList, so the shared list can grow and shrink instead of having a
        // fixed size.
        CalcDialogs.subroutines = new ArrayList<>(Arrays.asList(result));
        // Rebuilt from scratch on each load, so rows never pile up across repeated loads.
        CalcDialogs.subroutineItems = new ArrayList<>();

        for (final Formula calc : CalcDialogs.subroutines) {
            CalcDialogs.subroutineItems.add(new ListItem(calc.getId(), "ID_Subroutine", calc.getName(), calc.getRawDisplay(), calc.getMainDisplay(), calc.getResult(), calc.getCalculationIds(), calc.getVariableIds(), calc.containsConversion(), calc.containsExchangeRate()));
        }
        CalcDialogs.subroutineAdapter.setItems(CalcDialogs.subroutineItems);

        CalcDialogs.variableViewModel.findAll(new VariableListCallback(this));
    }
}
