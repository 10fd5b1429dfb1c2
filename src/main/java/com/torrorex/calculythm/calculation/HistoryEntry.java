/*
 * Holds one expression state: tokens, the open-bracket count, the raw text, the display markup and
 * an error message. The constructor copies the token list, so later changes to the caller's list
 * do not reach the entry; getTokens returns the stored copy itself, so changes through it do.
 */
package com.torrorex.calculythm.calculation;

import java.util.ArrayList;

public class HistoryEntry {
    private ArrayList<String> tokens;
    private int openBrackets;
    private String rawText;
    private String displayMarkup;
    private String error;

    public HistoryEntry(ArrayList<String> tokens, int openBrackets, String rawText, String displayMarkup, String error) {
        this.tokens = new ArrayList<>(tokens);
        this.openBrackets = openBrackets;
        this.rawText = rawText;
        this.displayMarkup = displayMarkup;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public ArrayList<String> getTokens() {
        return tokens;
    }

    public String getDisplayMarkup() {
        return displayMarkup;
    }

    public int getOpenBrackets() {
        return openBrackets;
    }

    public String getRawText() {
        return rawText;
    }
}
