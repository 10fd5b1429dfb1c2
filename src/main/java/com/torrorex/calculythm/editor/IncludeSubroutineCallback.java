/*
 * Ends the subroutine path of an include: once the item's formula arrives, its token list and the
 * prebuilt marker are passed with the impact sets to showPasteDeleteProgress.
 */
package com.torrorex.calculythm.editor;

import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;

class IncludeSubroutineCallback implements CalculationConsumer {

    final IncludeClickListener outer;
    final String include;

    IncludeSubroutineCallback(IncludeClickListener outer, String include) {
        this.outer = outer;
        this.include = include;
    }


    @Override
    public void accept(Formula formula) {
        outer.editor.showPasteDeleteProgress(outer.impact, include, formula.getTokens());
    }
}
