/*
 * Handles taps on the three copy buttons of the saved-calculations dialog. It closes the dialog
 * and, when MenuController.selectedId holds a calculation id, starts a fetch whose
 * CopyCalcCallback does the copying. The menu observers are detached whether or not anything was
 * selected.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

final class CopyCalcListener implements View.OnClickListener {
    final Dialog dialog;
    final CheckBox nameCheckBox;
    final Bundle bundle;
    final FirebaseAnalytics analytics;

    CopyCalcListener(Dialog dialog, CheckBox nameCheckBox, Bundle bundle, FirebaseAnalytics analytics) {
        this.dialog = dialog;
        this.nameCheckBox = nameCheckBox;
        this.bundle = bundle;
        this.analytics = analytics;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // A selectedId of -1 means no item was picked, so no fetch is started and nothing is
        // copied or logged.
        if (MenuController.selectedId > -1)
            MenuController.subroutineModel.fetchById(new CopyCalcCallback(this, view), MenuController.selectedId);
        MenuController.onMenuClosed();
    }
}
