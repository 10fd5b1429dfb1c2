/*
 * Bundles the token list, auto-bracket flag and calculation mode that CalculationTask hands to
 * ExpressionParser.evaluate.
 */
package com.torrorex.calculythm.calculation;

import java.util.ArrayList;

public class CalculationParams {
    final ArrayList<String> tokens;
    final boolean autoBrackets;
    final String calcMode;

    public CalculationParams(ArrayList<String> tokens, boolean autoBrackets, String calcMode) {
        this.tokens = tokens;
        this.autoBrackets = autoBrackets;
        this.calcMode = calcMode;
    }
}
