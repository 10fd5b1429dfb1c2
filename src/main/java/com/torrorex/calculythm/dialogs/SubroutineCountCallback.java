package com.torrorex.calculythm.dialogs;

import com.torrorex.calculythm.db.callback.IntConsumer;

/**
 * Keeps the subroutine count so the last callback can read it through its parent chain; the
 * parent itself is not stored.
 */
class SubroutineCountCallback implements IntConsumer {
    final int subroutineCount;

    SubroutineCountCallback(VariableCountCallback parent, int count) {
        this.subroutineCount = count;
    }

    @Override
    public void accept(final int result) {
        // The variable count result is carried into the next callback.
        CalcDialogs.subroutineViewModel.fetchAll(new SubroutineListCallback(this, result));
    }
}
