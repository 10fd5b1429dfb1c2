package com.torrorex.calculythm.db.model;

/**
 * The key, value and defaultValue are fixed at construction. Only rank has a setter.
 */
public class Setting {
    /**
     * Defaults to 0 until setRank is called.
     */
    private int rank;
    private String key;
    private String value;
    private String defaultValue;

    /**
     * The arguments map in order to key, value and defaultValue.
     */
    public Setting(String name, String constant, String definition) {
        this.key = name;
        this.value = constant;
        this.defaultValue = definition;
    }

    //getter
    public String getDefaultValue() {
        return defaultValue;
    }
    public String getKey() {
        return key;
    }
    public int getRank() { return this.rank; }
    public String getValue() {
        return value;
    }
    //setter
    public void setRank(int id) {
        this.rank = id;
    }
}
