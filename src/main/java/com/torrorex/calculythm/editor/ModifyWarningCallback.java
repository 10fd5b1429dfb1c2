/*
 * Modify-only counterpart of the assessment callback: it writes the modify warning into the editor
 * dialog, stores the received sessions as the editor's variable list, and starts a
 * VariableImpactTask that also receives the editor's target item. It then shows the dialog and
 * binds the cancel button to a CancelModifyClickListener holding this callback and the task.
 */
package com.torrorex.calculythm.editor;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.db.callback.ExchangeArrayConsumer;
import com.torrorex.calculythm.db.model.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ModifyWarningCallback implements ExchangeArrayConsumer {

    final ItemEditor editor;
    final List ids;
    final String name;
    final RecyclerView recycler;

    ModifyWarningCallback(ItemEditor editor, List ids, String name, RecyclerView recycler) {
        this.editor = editor;
        this.ids = ids;
        this.name = name;
        this.recycler = recycler;
    }


    @Override
    public void accept(Session[] sessions) {
        final TextView intro = editor.dialog.findViewById(R.id.introTV);
        intro.setText(editor.resources.getString(R.string.assess_modify_warning, editor.selectedItem.getName()));
        // Reset before the check so a null or empty array leaves an empty list rather than earlier
        // sessions.
        editor.variableList = new ArrayList<>();
        if (sessions != null && sessions.length > 0) {
            editor.variableList = new ArrayList<>(Arrays.asList(sessions));
        }

        ArrayList<String> tokens = new ArrayList<>();
        // A null ids list gives an empty token list; otherwise the raw List is copied into a new
        // ArrayList.
        if (ids != null) {
            tokens = new ArrayList<>(ids);
        }
        final ItemEditor.VariableImpactTask task = new ItemEditor.VariableImpactTask(name, tokens,
                editor.variableList, editor.selectedItem, editor.targetItem, editor.listener);
        task.execute();

        // The task is already running when the dialog appears; the cancel listener is bound
        // afterwards because it needs the task reference.
        editor.dialog.show();

        editor.dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new CancelModifyClickListener(this, task));
    }
}
