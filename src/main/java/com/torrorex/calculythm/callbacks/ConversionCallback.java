/*
 * Called with the ParseResult of a conversion the user selected.
 */
package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.calculation.ExpressionParser;

public interface ConversionCallback {
    void onConversionSelected(ExpressionParser.ParseResult parseResult);
}
