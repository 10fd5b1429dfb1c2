package com.torrorex.calculythm.adapters;

/**
 * One row of a converter list: a category (itemId -1, only the category fields set) or a unit of
 * a category (its converter id, key, name, symbol and note, the conversion factor).
 */
public class ListEntry {
    /**
     * Final fields with no setters, so a row cannot change after it is built.
     */
    private final int itemId;
    private final int categoryId;
    private final String categoryKey;
    private final String categoryName;
    private final String unitKey;
    private final String unitName;
    private final String unitSymbol;
    private final String unitNote;

    /**
     * Values are stored exactly as passed. Nothing here checks that a category row (itemId -1)
     * leaves the unit fields empty, so the caller must do that.
     */
    public ListEntry(int itemId, int categoryId, String categoryKey, String categoryName, String unitKey,
                     String unitName, String unitSymbol, String unitNote) {
        this.itemId = itemId;
        this.categoryId = categoryId;
        this.categoryKey = categoryKey;
        this.categoryName = categoryName;
        this.unitKey = unitKey;
        this.unitName = unitName;
        this.unitSymbol = unitSymbol;
        this.unitNote = unitNote;
    }

    public int getItemId() { return itemId; }
    public int getCategoryId() { return categoryId; }
    public String getCategoryKey() { return categoryKey; }
    public String getCategoryName() { return categoryName; }
    public String getUnitKey() { return unitKey; }
    public String getUnitName() { return unitName; }
    public String getUnitSymbol() { return unitSymbol; }
    public String getUnitNote() { return unitNote; }
}
