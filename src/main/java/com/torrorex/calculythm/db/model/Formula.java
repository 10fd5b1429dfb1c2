package com.torrorex.calculythm.db.model;

import java.util.ArrayList;

/**
 * Row model for one formula. sortOrder is not set by the constructor, so it stays 0 until
 * setSortOrder is called.
 */
public class Formula {
    /**
     * Only changes through setSortOrder. A freshly built Formula reports 0 here.
     */
    private int sortOrder;
    private String expression;
    /**
     * Holds the caller's list itself, not a copy. Changes made to it elsewhere show through
     * getTokens.
     */
    private ArrayList<String> tokens;
    private String result;
    private String label;
    private String createdAt;
    private String displayText;
    private String extra;
    private boolean pinned;
    private boolean favorite;

    /**
     * Every field except sortOrder comes from the arguments. Nulls are stored as given, with no
     * checks.
     */
    public Formula(
            String expression,
            ArrayList<String> tokens,
            String result,
            String label,
            String createdAt,
            String displayText,
            String extra,
            boolean pinned,
            boolean favorite
    ) {
        this.expression = expression;
        // Stored by reference, so whoever built the list still shares it with this object.
        this.tokens = tokens;
        this.result = result;
        this.label = label;
        this.createdAt = createdAt;
        this.displayText = displayText;
        this.extra = extra;
        this.pinned = pinned;
        this.favorite = favorite;
    }

    //getter
    public String getDisplayText() {
        return this.displayText;
    }
    public int getSortOrder() {
        return this.sortOrder;
    }
    public String getExpression() {
        return this.expression;
    }
    public String getLabel() { return this.label; }
    /**
     * Returns the stored list itself. Changing it changes this Formula's tokens.
     */
    public ArrayList<String> getTokens() {
        return this.tokens;
    }
    public String getCreatedAt() { return this.createdAt; }
    public String getResult() { return this.result; }
    public String getExtra() {
        return this.extra;
    }
    public boolean isPinned() { return this.pinned; }
    public boolean isFavorite() { return this.favorite; }

    //setter
    public void setDisplayText(String path) { this.displayText = path; }
    public void setSortOrder(int id) {
        this.sortOrder = id;
    }
    public void setExpression(String name) {
        this.expression = name;
    }
    public void setPinned (boolean visibility) {this.pinned = visibility;}
    public void setFavorite (boolean favorite) {this.favorite = favorite;}
    public void setLabel(String formulaNumber) {
        this.label = formulaNumber;
    }
    /**
     * Replaces the reference without copying, so later edits by the caller are seen here.
     */
    public void setTokens(ArrayList<String> fields) {
        this.tokens = fields;
    }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setResult(String result) {this.result = result;}
    public void setExtra(String extra) {
        this.extra = extra;
    }
}
