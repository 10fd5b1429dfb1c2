package com.torrorex.calculythm.db.model;

/**
 * Row model for variables_table: the id is set after construction, name and value by the
 * constructor.
 */
public class VariableEntity {
    /**
     * id stays 0 until setId is called. name and value never change after construction.
     */
    private int id;
    private String name;
    private String value;

    public VariableEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    //getter
    public int getId() { return this.id; }
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    //setter
    public void setId(int id) {
        this.id = id;
    }
}
