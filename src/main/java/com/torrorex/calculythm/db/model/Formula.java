/*
 * Holds one formula as a plain mutable record: a name, its token list, a result, two display
 * strings, two id strings and two flags. The constructor fills every field but id. Each getter and
 * setter reads or writes one field with no checks, copies or derived values, so a change made
 * through a setter is seen at once by every holder of the same object.
 */
package com.torrorex.calculythm.db.model;

import java.util.ArrayList;

/**
 * Row model for one formula. id is not set by the constructor, so it stays 0 until
 * setId is called.
 */
public class Formula {
    /**
     * Only changes through setId. A freshly built Formula reports 0 here.
     */
    private int id;
    private String name;
    /**
     * Kept by reference: the constructor, setTokens and getTokens all share the caller's list, so
     * adding to or clearing the returned list also changes this Formula's tokens.
     */
    private ArrayList<String> tokens;
    private String result;
    private String mainDisplay;
    private String rawDisplay;
    /**
     * Both id fields are stored as opaque strings. Nothing in this class splits, parses or
     * validates them, so their format is set wholly by the callers.
     */
    private String calculationIds;
    private String variableIds;
    /**
     * Set by the constructor and changed afterwards only through setContainsConversion and
     * setContainsExchangeRate. The matching getters are named containsConversion and
     * containsExchangeRate.
     */
    private boolean containsConversion;
    private boolean containsExchangeRate;

    /**
     * Every field except id comes from the arguments. Nulls are stored as given, with no
     * checks.
     */
    public Formula(
            String name,
            ArrayList<String> tokens,
            String result,
            String mainDisplay,
            String rawDisplay,
            String calculationIds,
            String variableIds,
            boolean containsConversion,
            boolean containsExchangeRate
    ) {
        this.name = name;
        this.tokens = tokens;
        this.result = result;
        this.mainDisplay = mainDisplay;
        this.rawDisplay = rawDisplay;
        this.calculationIds = calculationIds;
        this.variableIds = variableIds;
        this.containsConversion = containsConversion;
        this.containsExchangeRate = containsExchangeRate;
    }

    //getter
    public String getCalculationIds() {
        return this.calculationIds;
    }
    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public String getMainDisplay() { return this.mainDisplay; }
    public ArrayList<String> getTokens() {
        return this.tokens;
    }
    public String getRawDisplay() { return this.rawDisplay; }
    public String getResult() { return this.result; }
    public String getVariableIds() {
        return this.variableIds;
    }
    public boolean containsConversion() { return this.containsConversion; }
    public boolean containsExchangeRate() { return this.containsExchangeRate; }

    //setter
    public void setCalculationIds(String calculationIds) { this.calculationIds = calculationIds; }
    public void setId(int id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setContainsConversion (boolean containsConversion) {this.containsConversion = containsConversion;}
    public void setContainsExchangeRate (boolean containsExchangeRate) {this.containsExchangeRate = containsExchangeRate;}
    public void setMainDisplay(String mainDisplay) {
        this.mainDisplay = mainDisplay;
    }
    public void setTokens(ArrayList<String> tokens) {
        this.tokens = tokens;
    }
    public void setRawDisplay(String rawDisplay) { this.rawDisplay = rawDisplay; }
    public void setResult(String result) {this.result = result;}
    public void setVariableIds(String variableIds) {
        this.variableIds = variableIds;
    }
}
