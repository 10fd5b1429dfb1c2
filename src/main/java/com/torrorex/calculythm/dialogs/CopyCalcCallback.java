/*
 * Copies one of three texts for a saved calculation to the clipboard once its formula has been
 * fetched: calculation and result, result only, or calculation only. The tapped copy button's id
 * picks which. The optional label is the formula name, taken from the owning CopyCalcListener's
 * name checkbox at the moment the formula arrives. For the first two choices, a formula that
 * references other calculations or variables, or holds a conversion or exchange rate, goes to
 * MenuController.showCalcAction under the matching copy key instead of being formatted here. Every
 * path ends by logging the chosen action through the listener's shared bundle and analytics.
 */
package com.torrorex.calculythm.dialogs;

import android.view.View;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.editor.ShareHelper;
import com.torrorex.calculythm.editor.TextFormatter;

/**
 * Keeps the owning listener for its checkbox, bundle and analytics, and keeps the tapped view,
 * whose id selects the branch in accept.
 */
class CopyCalcCallback implements CalculationConsumer {
    final CopyCalcListener listener;
    final View view;

    CopyCalcCallback(CopyCalcListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void accept(Formula formula) {
        String calcText;
        // An unticked box gives an empty label, so every formatLabeled call below then receives ""
        // as its first argument.
        if (listener.nameCheckBox.isChecked()) {
            calcText = formula.getName();
        } else {
            calcText = "";
        }
        String actionName;
        if (view.getId() == R.id.copyAllCalcButtonTV) {
            // A formula without references, conversions or exchange rates is copied directly. Any other
            // formula is routed through the calculation processor.
            if (formula.getCalculationIds().equals("") && formula.getVariableIds().equals("") && !formula.containsConversion() && !formula.containsExchangeRate()) {
                String textToCopy = TextFormatter.formatLabeled(calcText, formula.getMainDisplay(), formula.getResult());
                ShareHelper.copyToClipboard(MenuController.activity, "Copy_Calculation_And_Result_Key", textToCopy);
            } else {
                MenuController.showCalcAction("Copy_Calculation_And_Result_Key", calcText, formula);
            }
            actionName = "Copy calculation and result";
        } else if (view.getId() == R.id.copyResultButtonTV) {
            // Same routing test as the branch above. Only the result is copied here, so the main
            // display argument is left empty.
            if (formula.getCalculationIds().equals("") && formula.getVariableIds().equals("") && !formula.containsConversion() && !formula.containsExchangeRate()) {
                String textToCopy = TextFormatter.formatLabeled(calcText, "", formula.getResult());
                ShareHelper.copyToClipboard(MenuController.activity, "Copy_Calculation_Result_Key", textToCopy);
            } else {
                MenuController.showCalcAction("Copy_Calculation_Result_Key", calcText, formula);
            }
            actionName = "Copy result only";
        } else {
            String textToCopy = TextFormatter.formatLabeled(calcText, "", formula.getMainDisplay());
            ShareHelper.copyToClipboard(MenuController.activity, "Copy_Calculation_Only_Key", textToCopy);
            actionName = "Copy calculation only";
        }
        // The "action" key is overwritten on each tap, because all copy and share buttons of one
        // dialog share this bundle.
        listener.bundle.putString("action", actionName);
        listener.analytics.logEvent("saved_calculations", listener.bundle);
    }
}
