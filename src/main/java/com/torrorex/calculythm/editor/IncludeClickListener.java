/*
 * Click handler that closes its dialog and starts an include for the editor's selected item,
 * building a marker string from the item's id. A type of "ID_Subroutine" first fetches the item's
 * formula so its tokens are used; any other type uses the item's value as the only token. Both
 * paths end in showPasteDeleteProgress with the same impact sets.
 */
package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

class IncludeClickListener implements View.OnClickListener {

    final ItemEditor editor;
    final Dialog dialog;
    final String type;
    final ItemEditor.ImpactSets impact;

    IncludeClickListener(ItemEditor editor, Dialog dialog, String type, ItemEditor.ImpactSets impact) {
        this.editor = editor;
        this.dialog = dialog;
        this.type = type;
        this.impact = impact;
    }


    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // Only this exact string takes the subroutine path; every other type, including unknown
        // ones, is treated as a variable.
        if (type.equals("ID_Subroutine")) {
            String include = "#SUBROUTINE_INCLUDED_" + editor.selectedItem.getId() + "\u2329";
            editor.calcViewModel.fetchById(new IncludeSubroutineCallback(this, include),
                    editor.selectedItem.getId());
        } else {
            String include = "#VARIABLE_INCLUDED_" + editor.selectedItem.getId() + "\u2217";
            ArrayList<String> tokens = new ArrayList<>();
            tokens.add(editor.selectedItem.getValue());
            editor.showPasteDeleteProgress(impact, include, tokens);
        }
    }
}
