package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.editor.ItemEditor;

/**
 * Receives a saved calculation together with its impact sets and exchange rate values.
 */
public interface CalculationCallback {
    void onCalculationSaved(String inputExpression, ItemEditor.ImpactSets impactSets, String exchRateValues, int itemPosition, int exchRateSetsCount, String inputVariablesValues);
}
