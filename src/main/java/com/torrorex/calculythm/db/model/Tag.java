package com.torrorex.calculythm.db.model;

/**
 * The name is final and set once. Only the id can change.
 */
public class Tag {
    private final String name;
    /**
     * Starts at 0 until setId is called.
     */
    private int id;

    public Tag(String name) {this.name = name;}

    //getter
    public int getId() {return id;}
    public String getName() {return this.name;}
    //setter
    public void setId(int id) {this.id = id;}
}
