package com.torrorex.calculythm.calculation;

import java.util.ArrayList;

/**
 * Immutable bundle of the inputs one CalculationTask needs; the token list itself is shared, not
 * copied.
 */
public class CalculationParams {
    final ArrayList<String> tokens;
    final boolean bracketsValid;
    final String text;

    public CalculationParams(ArrayList<String> tokens, boolean bracketsValid, String text) {
        this.tokens = tokens;
        this.bracketsValid = bracketsValid;
        this.text = text;
    }
}
