/*
 * Last step of the swipe chain. It receives all variables and rebuilds variableItems for the name
 * checks. It then carries out the action for the swiped row, using the direction, position and
 * item kept by CalculationsLoadedCallback.
 */
package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.adapter;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculations;
import static com.torrorex.calculythm.editor.ItemEditDialogs.activity;
import static com.torrorex.calculythm.editor.ItemEditDialogs.itemType;
import static com.torrorex.calculythm.editor.ItemEditDialogs.listDialog;
import static com.torrorex.calculythm.editor.ItemEditDialogs.recyclerView;
import static com.torrorex.calculythm.editor.ItemEditDialogs.showEditCalculationName;
import static com.torrorex.calculythm.editor.ItemEditDialogs.showEditVariable;
import static com.torrorex.calculythm.editor.ItemEditDialogs.variableItems;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class VariablesLoadedCallback implements FunctionArrayConsumer {
    /**
     * Holds the swipe data; by now its calculations are already stored in the static fields.
     */
    final CalculationsLoadedCallback parent;

    VariablesLoadedCallback(CalculationsLoadedCallback parent) {
        this.parent = parent;
    }

    @Override
    public void accept(VariableEntity[] variables) {
        List<VariableEntity> variableList = Arrays.asList(variables);
        variableItems = new ArrayList<>();
        for (VariableEntity v : variableList) {
            // Variables become list items of type "ID_Variable", with empty display fields and
            // their stored value.
            variableItems.add(new ListItem(v.getId(), "ID_Variable", v.getName(), "",
                    "", v.getValue(), "", "", false, false));
        }
        // A left swipe deletes. A right swipe edits, depending on itemType from setup. Position -1
        // means no valid adapter position, and nothing happens. The list dialog is hidden
        // before any dialog opens.
        if (parent.direction == ItemTouchHelper.LEFT && parent.position > -1) {
            // Hidden, not dismissed, so the edit dialogs' cancel buttons can show it again.
            listDialog.hide();
            ItemEditor itemEditor = new ItemEditor();
            // A delete goes through ItemEditor with an empty name.
            itemEditor.initChange("Delete_Key", "",
                    activity, adapter, listDialog, parent.position,
                    recyclerView, calculations, parent.item);
        } else if (parent.direction == ItemTouchHelper.RIGHT && parent.position > -1 &&
                itemType.equals("ID_Subroutine")) {
            // The rename dialog opens only when setup was given "ID_Subroutine", and the variable
            // editor only for "ID_Variable". With any other itemType, a right swipe has no effect
            // and the list dialog stays visible.
            listDialog.hide();
            showEditCalculationName(parent.position, parent.item);
        } else if (parent.direction == ItemTouchHelper.RIGHT && parent.position > -1 &&
                itemType.equals("ID_Variable")) {
            listDialog.hide();
            showEditVariable(parent.position, parent.item);
        }
    }
}
