package com.torrorex.calculythm.callbacks;

import java.util.ArrayList;

/**
 * Receives a calculation whose references to saved calculations and variables CalculationProcessor
 * has expanded: onImportRequested answers calculateExpression (the calculator input),
 * onExportRequested answers calculateSubroutine (a saved calculation to copy or share). Both carry
 * the referenced ids, the conversion and exchange rate counts and an error message id, empty when
 * there is no error.
 */
public interface TransferCallback {
    void onExportRequested(String action, String calcName, String displayString, ArrayList<String> tokens, int conversionCount, int exchangeRateCount, ArrayList<Integer> subroutineNumbers, ArrayList<Integer> variableNumbers, boolean trig, String errorMessage);

    void onImportRequested(ArrayList<String> tokens, ArrayList<String> expandedTokens, String subroutineIds, String variableIds, int conversionCount, int exchangeRateCount, ArrayList<Integer> subroutineNumbers, ArrayList<Integer> variableNumbers, String errorMessage);
}
