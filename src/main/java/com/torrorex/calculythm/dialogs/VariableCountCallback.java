package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.db.callback.IntConsumer;

/**
 * Entry of the chain: variable count, subroutine count, subroutine list, variable list, then the
 * dialog.
 */
final class VariableCountCallback implements IntConsumer {
    @Override
    public void accept(final int result) {
        CalcDialogs.variableViewModel.count(new SubroutineCountCallback(this, result));
    }
}
