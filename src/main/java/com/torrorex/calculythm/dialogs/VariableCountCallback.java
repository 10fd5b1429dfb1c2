package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.db.callback.IntConsumer;

/**
 * Gets the subroutine count that CalcDialogs.start asked for and loads the variable count; the
 * chain then loads the subroutine list, the variable list, then opens the dialog.
 */
final class VariableCountCallback implements IntConsumer {
    @Override
    public void accept(final int result) {
        CalcDialogs.variableViewModel.count(new SubroutineCountCallback(this, result));
    }
}
