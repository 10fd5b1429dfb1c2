package com.torrorex.calculythm.calculation;

import java.util.ArrayList;

public class HistoryEntry {
    private ArrayList<String> tokens;
    private int id;
    private String title;
    private String expression;
    private String display;

    public HistoryEntry(ArrayList<String> tokens, int id, String title, String expression, String display) {
        // Copies the token list so later edits to the caller's list do not change the stored
        // entry.
        this.tokens = new ArrayList<>(tokens);
        this.id = id;
        this.title = title;
        this.expression = expression;
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Returns the internal list, so changes by the caller alter this entry.
     */
    public ArrayList<String> getTokens() {
        return tokens;
    }

    public String getExpression() {
        return expression;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
