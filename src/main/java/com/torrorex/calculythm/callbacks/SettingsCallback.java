/*
 * Four callbacks share one parameter list: the expression, the CalculatorSettings object and six
 * more values. Which method is called tells the receiver whether the settings were applied, reset,
 * imported or exported.
 */
package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.editor.CalculatorSettings;

public interface SettingsCallback {
    void onSettingsApplied(String expression, CalculatorSettings settings, int sourceId, int decimalPlaces, int keepHistory, int resetResult, boolean haptic);
    void onSettingsReset(String expression, CalculatorSettings settings, int sourceId, int decimalPlaces, int keepHistory, int resetResult, boolean haptic);
    void onSettingsImported(String expression, CalculatorSettings settings, int sourceId, int decimalPlaces, int keepHistory, int resetResult, boolean haptic);
    void onSettingsExported(String expression, CalculatorSettings settings, int sourceId, int decimalPlaces, int keepHistory, int resetResult, boolean haptic);
}
