package com.torrorex.calculythm.db.model;

/**
 * The constant, value and dateModified are fixed at construction. Only id has a setter.
 */
public class Setting {
    /**
     * Defaults to 0 until setId is called.
     */
    private int id;
    private String constant;
    private String value;
    private String dateModified;

    /**
     * The arguments map in order to constant, value and dateModified.
     */
    public Setting(String constant, String value, String dateModified) {
        this.constant = constant;
        this.value = value;
        this.dateModified = dateModified;
    }

    //getter
    public String getDateModified() {
        return dateModified;
    }
    public String getConstant() {
        return constant;
    }
    public int getId() { return this.id; }
    public String getValue() {
        return value;
    }
    //setter
    public void setId(int id) {
        this.id = id;
    }
}
