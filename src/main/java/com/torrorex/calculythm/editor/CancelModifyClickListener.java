/*
 * Cancel handler for the modify warning dialog: it interrupts the VariableImpactTask, closes the
 * dialog and returns to the item list, then always clears the editor's references observer.
 */
package com.torrorex.calculythm.editor;

import android.view.View;

class CancelModifyClickListener implements View.OnClickListener {

    final ModifyWarningCallback outer;
    final ItemEditor.VariableImpactTask task;

    CancelModifyClickListener(ModifyWarningCallback outer, ItemEditor.VariableImpactTask task) {
        this.outer = outer;
        this.task = task;
    }


    @Override
    public void onClick(View view) {
        task.cancel(true);
        outer.editor.dialog.dismiss();
        // A non-empty list is reopened with the editor's current position reselected and scrolled
        // into view; an empty list closes the list dialog as well.
        if (outer.editor.listAdapter.getItemCount() > 0) {
            outer.editor.listDialog.show();
            outer.editor.listAdapter.setSelectedPosition(outer.editor.position);
            outer.recycler.scrollToPosition(outer.editor.position);
        } else {
            outer.editor.listDialog.dismiss();
        }
        outer.editor.clearReferencesObserver();
    }
}
