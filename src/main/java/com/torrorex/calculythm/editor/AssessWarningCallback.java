/*
 * Takes the session array from an ExchangeArrayConsumer lookup and uses it to prepare and open the
 * editor's assessment dialog for a delete or modify action. It writes the warning text, stores the
 * sessions on the editor as its variable list, starts a CalcImpactTask with the given tokens and
 * then binds the dialog's cancel button to a CancelAssessClickListener that holds this callback
 * and the running task. The editor's dialog, selected item, resources and listener are read as
 * shared state, and its variableList is replaced.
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

class AssessWarningCallback implements ExchangeArrayConsumer {

    final ItemEditor editor;
    final String action;
    final List list;
    final String name;
    final RecyclerView recycler;

    AssessWarningCallback(ItemEditor editor, String action, List list, String name, RecyclerView recycler) {
        this.editor = editor;
        this.action = action;
        this.list = list;
        this.name = name;
        this.recycler = recycler;
    }


    @Override
    public void accept(Session[] sessions) {
        final TextView intro = editor.dialog.findViewById(R.id.introTV);
        // Any action other than exactly "Delete_Key" gets the modify wording; both messages are
        // filled with the selected item's name.
        if (!action.equals("Delete_Key")) {
            intro.setText(editor.resources.getString(R.string.assess_modify_warning, editor.selectedItem.getName()));
        } else {
            intro.setText(editor.resources.getString(R.string.assess_delete_warning, editor.selectedItem.getName()));
        }
        // The list is reset first, so a null or empty array leaves an empty list rather than the
        // sessions from an earlier call.
        editor.variableList = new ArrayList<>();
        if (sessions != null && sessions.length > 0) {
            editor.variableList = new ArrayList<>(Arrays.asList(sessions));
        }

        // A null list gives an empty token list; otherwise the raw List is copied into a new
        // ArrayList.
        ArrayList<String> tokens = new ArrayList<>();
        if (list != null) {
            tokens = new ArrayList<>(list);
        }
        final ItemEditor.CalcImpactTask task = new ItemEditor.CalcImpactTask(action, name, tokens,
                editor.variableList, editor.selectedItem, editor.listener);
        // The task starts before the dialog is shown, and the cancel listener is attached last
        // because it needs this task instance.
        task.execute();

        editor.dialog.show();

        editor.dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new CancelAssessClickListener(this, task));
    }
}
