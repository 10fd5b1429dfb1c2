package com.torrorex.calculythm.db.model;

/**
 * Row model for one preset. Only id can change after construction; categoryName, converterName,
 * converterValue and categoryId are fixed by the constructor.
 */
public class Preset {
    /**
     * Not set by the constructor, so it is 0 until setId is called.
     */
    private int id;
    private int categoryId;
    private String categoryName;
    private String converterName;
    private String converterValue;

    public Preset(int categoryId, String categoryName, String converterName, String converterValue) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.converterName = converterName;
        this.converterValue = converterValue;
    }

    //getter
    public String getCategoryName() { return this.categoryName; }
    public int getCategoryId() {
        return categoryId;
    }
    public int getId() {
        return this.id;
    }
    public String getConverterName() { return this.converterName; }
    public String getConverterValue() {
        return converterValue;
    }
    //setter
    public void setId(int id) {
        this.id = id;
    }
}
