/*
 * Evaluates the first CalculationParams with a new ExpressionParser on AsyncTask's background
 * thread, then onPostExecute hands the ParseResult to the ConversionCallback on the main thread.
 */
package com.torrorex.calculythm.calculation;

import android.os.AsyncTask;

import com.torrorex.calculythm.callbacks.ConversionCallback;

public class CalculationTask extends AsyncTask<CalculationParams, Void, ExpressionParser.ParseResult> {

    private final ConversionCallback callback;

    public CalculationTask(ConversionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpressionParser.ParseResult doInBackground(CalculationParams... params) {
        // Only params[0] is read; any further arguments are ignored.
        return new ExpressionParser().evaluate(params[0].tokens, params[0].autoBrackets, params[0].calcMode);
    }

    @Override
    protected void onPostExecute(ExpressionParser.ParseResult result) {
        callback.onConversionSelected(result);
    }
}
