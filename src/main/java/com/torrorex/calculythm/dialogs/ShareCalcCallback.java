/*
 * Sends one of three texts for a saved calculation to the share sheet once its formula has been
 * fetched: calculation and result, result only, or calculation only. The tapped share button's id
 * picks which. The label is the formula name when the owning ShareCalcListener's checkbox is
 * ticked, and empty otherwise. For the first two choices, a formula that references other
 * calculations or variables, or holds a conversion or exchange rate, is handed to
 * MenuController.showCalcAction with a share key instead. Each tap then logs its action name under
 * saved_calculations.
 */
package com.torrorex.calculythm.dialogs;

import android.view.View;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.editor.ShareHelper;
import com.torrorex.calculythm.editor.TextFormatter;

class ShareCalcCallback implements CalculationConsumer {
    final ShareCalcListener listener;
    final View view;

    ShareCalcCallback(ShareCalcListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void accept(Formula formula) {
        String calcText;
        // The checkbox is read when the fetch completes, after the dialog has already been
        // dismissed, and the box still holds its last state.
        if (listener.nameCheckBox.isChecked()) {
            calcText = formula.getName();
        } else {
            calcText = "";
        }
        String actionName;
        if (view.getId() == R.id.shareAllCalcButtonTV) {
            // A formula without references, conversions or exchange rates is formatted
            // directly. Any other formula goes through the calculation processor under the
            // matching share key.
            if (formula.getCalculationIds().equals("") && formula.getVariableIds().equals("") && !formula.containsConversion() && !formula.containsExchangeRate()) {
                String formatValue = TextFormatter.formatLabeled(calcText, formula.getMainDisplay(), formula.getResult());
                ShareHelper.shareText(MenuController.activity, formatValue);
            } else {
                MenuController.showCalcAction("Share_Calculation_And_Result_Key", calcText, formula);
            }
            actionName = "Share calculation and result";
        } else if (view.getId() == R.id.shareResultButtonTV) {
            // Same routing test as the branch above. The main display argument is empty because
            // only the result is shared.
            if (formula.getCalculationIds().equals("") && formula.getVariableIds().equals("") && !formula.containsConversion() && !formula.containsExchangeRate()) {
                String formatValue = TextFormatter.formatLabeled(calcText, "", formula.getResult());
                ShareHelper.shareText(MenuController.activity, formatValue);
            } else {
                MenuController.showCalcAction("Share_Calculation_Result_Key", calcText, formula);
            }
            actionName = "Share result only";
        } else {
            String formatValue = TextFormatter.formatLabeled(calcText, "", formula.getMainDisplay());
            ShareHelper.shareText(MenuController.activity, formatValue);
            actionName = "Share calculation only";
        }
        // The shared bundle's "action" entry is overwritten on each tap before logging.
        listener.bundle.putString("action", actionName);
        listener.analytics.logEvent("saved_calculations", listener.bundle);
    }
}
