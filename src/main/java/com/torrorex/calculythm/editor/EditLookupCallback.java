/*
 * First step of an edit: takes the formula from an earlier lookup, fetches the selected item by id
 * again and passes both to an EditResultCallback.
 */
package com.torrorex.calculythm.editor;

import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;

class EditLookupCallback implements CalculationConsumer {

    final ItemEditor editor;
    final ItemEditor.ImpactSets impact;

    EditLookupCallback(ItemEditor editor, ItemEditor.ImpactSets impact) {
        this.editor = editor;
        this.impact = impact;
    }


    @Override
    public void accept(Formula formula) {
        // The received formula may be null; EditResultCallback checks for that.
        editor.calcViewModel.fetchById(new EditResultCallback(this, formula), editor.selectedItem.getId());
    }
}
