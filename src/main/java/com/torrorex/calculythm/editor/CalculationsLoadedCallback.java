/*
 * Receives all stored calculations after a swipe and keeps them in the static lists of
 * ItemEditDialogs. It then asks for all variables and hands on to VariablesLoadedCallback, which
 * carries out the swipe action.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.calculationItems;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculations;
import static com.torrorex.calculythm.editor.ItemEditDialogs.variableViewModel;

import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.model.Formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CalculationsLoadedCallback implements CalculationArrayConsumer {
    /**
     * Swipe direction, adapter position and swiped item, kept until the variables are loaded.
     */
    final int direction; final int position; final ListItem item;

    CalculationsLoadedCallback(SwipeActionCallback parent, int direction, int position,
                                            ListItem item) {
        this.direction = direction;
        this.position = position;
        this.item = item;
    }

    @Override
    public void accept(Formula[] formulas) {
        List<Formula> formulaList = Arrays.asList(formulas);
        // Arrays.asList gives a fixed-size list backed by the array, so later adding to or
        // removing from calculations throws UnsupportedOperationException.
        calculations = formulaList;
        calculationItems = new ArrayList<>();
        for (Formula formula : calculations) {
            calculationItems.add(new ListItem(formula.getId(), "ID_Subroutine",
                    formula.getName(), formula.getRawDisplay(), formula.getMainDisplay(), formula.getResult(),
                    formula.getCalculationIds(), formula.getVariableIds(), formula.containsConversion(), formula.containsExchangeRate()));
        }
        // Runs only after calculations and calculationItems are rebuilt, so the edit dialogs
        // validate names against fresh data.
        variableViewModel.findAll(new VariablesLoadedCallback(this));
    }
}
