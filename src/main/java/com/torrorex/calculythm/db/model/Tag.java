package com.torrorex.calculythm.db.model;

/**
 * The name is final and set once. Only the usage count can change.
 */
public class Tag {
    private final String name;
    /**
     * Starts at 0 until setUsageCount is called.
     */
    private int usageCount;

    public Tag(String tagName) {this.name = tagName;}

    //getter
    public int getUsageCount() {return usageCount;}
    public String getName() {return this.name;}
    //setter
    public void setUsageCount(int count) {this.usageCount = count;}
}
