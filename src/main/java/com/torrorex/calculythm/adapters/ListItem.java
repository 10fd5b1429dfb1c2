package com.torrorex.calculythm.adapters;

/**
 * One row of a saved-item list: a saved calculation ("ID_Subroutine") or a saved variable
 * ("ID_Variable"). Calculations carry their raw and display text, result, the ids of the
 * calculations and variables they refer to, and whether they contain a conversion or an exchange
 * rate; variables carry only their name and value.
 */
public class ListItem {
    /**
     * All fields are final and set only by the constructor, so a row never changes after it is
     * built.
     */
    private final int id;
    private final String type;
    private final String name;
    private final String rawDisplay;
    private final String details;
    private final String value;
    private final String displayText;
    private final String variableIds;
    private final boolean containsConversion;
    private final boolean containsExchangeRate;

    /**
     * Arguments are stored as given. Nothing ties the calculation-only fields to type, and
     * variableIds stays one string that is not parsed here.
     */
    public ListItem(int id, String type, String name, String rawDisplay, String details, String value,
                    String displayText, String variableIds, boolean containsConversion, boolean containsExchangeRate) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.rawDisplay = rawDisplay;
        this.details = details;
        this.value = value;
        this.displayText = displayText;
        this.variableIds = variableIds;
        this.containsConversion = containsConversion;
        this.containsExchangeRate = containsExchangeRate;
    }

    public int getId() { return id; }
    public String getType() { return type; }
    public String getName() { return name; }
    public String getDetails() { return details; }
    public String getValue() { return value; }
    public String getDisplayText() { return displayText; }
}
