package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.editor.ItemEditor;

/**
 * Receives the result of an impact check on a saved item: the action key, the impact sets, the
 * name, how many calculations and history entries are affected, and the item's own name.
 */
public interface CalculationCallback {
    void onCalculationSaved(String action, ItemEditor.ImpactSets impactSets, String name, int calculationCount, int historyCount, String itemName);
}
