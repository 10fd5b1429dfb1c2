/*
 * Holds one session row as a mutable record of a position, name, subtitle, item list, summary,
 * icon, color and two flags. The constructor does not take position, so it stays 0 until
 * setPosition is called. The constructor is the only place that sets expanded and locked, since
 * they have getters but no setters.
 */
package com.torrorex.calculythm.db.model;

import java.util.ArrayList;

public class Session {
    private int position;
    private String name;
    private String subtitle;
    private ArrayList<String> items;
    private String summary;
    private String icon;
    private String color;
    private boolean expanded;
    private boolean locked;

    /**
     * Arguments map by position, not by name: symbol goes to subtitle, unit to summary, group to
     * icon, generateVariableCalculation to expanded and descriptionState to locked. The values
     * list is held by reference, not copied.
     */
    public Session(
            ArrayList<String> values,
            String name,
            String symbol,
            String unit,
            String group,
            String color,
            boolean generateVariableCalculation,
            boolean descriptionState
    ) {
        this.items = values;
        this.name = name;
        this.subtitle = symbol;
        this.summary = unit;
        this.icon = group;
        this.color = color;
        this.expanded = generateVariableCalculation;
        this.locked = descriptionState;
    }

    //getter
    public String getIcon() {
        return icon;
    }
    public int getPosition() { return this.position; }
    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<String> getItems() {
        return items;
    }
    public String getSummary() {
        return summary;
    }
    public String getName() { return this.name; }
    public String getColor() {
        return color;
    }
    public boolean isExpanded() { return this.expanded; }
    public boolean isLocked() { return this.locked; }

    //setter
    public void setIcon(String image) {
        this.icon = image;
    }
    /**
     * The parameter is named id, but it writes position.
     */
    public void setPosition(int id) { this.position = id; }
    public void setSubtitle(String symbol) {
        this.subtitle = symbol;
    }

    public void setItems(ArrayList<String> value) {
        this.items = value;
    }
    public void setSummary(String unit) {
        this.summary = unit;
    }
    public void setName(String name) {this.name = name;}
    public void setColor(String color) {
        this.color = color;
    }
}
