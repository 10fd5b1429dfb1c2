package com.torrorex.calculythm.calculation;

import android.os.AsyncTask;

import com.torrorex.calculythm.callbacks.ConversionCallback;

import java.util.ArrayList;

/**
 * Parses one expression off the main thread and hands the result to the callback on the main
 * thread.
 */
public class CalculationTask extends AsyncTask<CalculationParams, Void, ExpressionParser.ParseResult> {

    private final ConversionCallback callback;

    public CalculationTask(ConversionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpressionParser.ParseResult doInBackground(CalculationParams... params) {
        // Only the first params entry is read; any further entries passed to execute are ignored.
        ArrayList<String> tokens = params[0].tokens;
        boolean brackets_valid = params[0].bracketsValid;
        String line = params[0].text;

        ExpressionParser expressionParser = new ExpressionParser();
        return expressionParser.preprocess(tokens, brackets_valid, line);
    }

    @Override
    protected void onPostExecute(ExpressionParser.ParseResult result) {
        // Runs on the main thread, so the callback may touch views directly.
        callback.onConversionSelected(result);
    }
}
