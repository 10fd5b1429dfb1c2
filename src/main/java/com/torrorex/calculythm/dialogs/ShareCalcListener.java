/*
 * Handles taps on the three share buttons of the saved-calculations dialog. When a calculation id
 * is selected, it starts a fetch whose ShareCalcCallback shares that calculation. It then closes
 * the dialog and detaches the menu observers. The fetch is started before the dismiss, and it
 * still reads this listener's checkbox.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

final class ShareCalcListener implements View.OnClickListener {
    final CheckBox nameCheckBox;
    final Bundle bundle;
    final FirebaseAnalytics analytics;
    final Dialog dialog;

    ShareCalcListener(CheckBox nameCheckBox, Bundle bundle, FirebaseAnalytics analytics, Dialog dialog) {
        this.nameCheckBox = nameCheckBox;
        this.bundle = bundle;
        this.analytics = analytics;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // A selectedId of -1 means nothing was picked, so no fetch is started and nothing is
        // shared or logged.
        if (MenuController.selectedId > -1)
            MenuController.subroutineModel.fetchById(new ShareCalcCallback(this, view), MenuController.selectedId);
        dialog.dismiss();
        MenuController.onMenuClosed();
    }
}
