/*
 * Save-button handler of the calculation rename dialog. It reads the trimmed name and asks the
 * calculation view model for a calculation of that name. CalculationLookupCallback takes the
 * outcome and reads this object's dialog, position and item.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.calculationViewModel;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.CalculationConsumer;

final class NameInputClickListener implements View.OnClickListener {
    final EditText nameET; final Dialog dialog; final int position; final ListItem listItem;

    NameInputClickListener(EditText editText, Dialog dialog, int position, ListItem listItem) {
        this.nameET = editText;
        this.dialog = dialog;
        this.position = position;
        this.listItem = listItem;
    }

    @Override
    public void onClick(View view) {
        String name = nameET.getText().toString().trim();
        CalculationConsumer cb = new CalculationLookupCallback(this, name);
        calculationViewModel.findByName(cb, name);
    }
}
