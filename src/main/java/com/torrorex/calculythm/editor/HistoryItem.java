/*
 * Mutable holder for one history entry: seventeen fields are set through a single constructor,
 * each has a getter, and every field except identifier and createdAt also has a setter. No value
 * is checked, so nulls and any int are stored and returned as given.
 */
package com.torrorex.calculythm.editor;

public class HistoryItem {

    private String formula;
    private String result;
    /**
     * identifier and createdAt have no setters, so they keep their constructor values for the life
     * of the object.
     */
    private String identifier;
    private int count;
    private String value;
    private String title;
    private int scale;
    private String description;
    private String subtitle;
    private String note;
    private String createdAt;
    private String dateText;
    private String tag;
    private int order;
    private String info;
    private String extra;
    private String detail;

    /**
     * The parameter order differs from the field order: identifier and count come first, then
     * formula and result, and createdAt comes last. Many neighbouring parameters are Strings, so a
     * caller that swaps two of them still compiles and silently stores values in the wrong fields;
     * any change to this order must be made at every call site.
     */
    public HistoryItem(String identifier, int count, String formula, String result, int scale, String title, String description, String value, String subtitle, String note, int order, String tag, String info, String dateText, String extra, String detail, String createdAt) {
        this.identifier = identifier;
        this.count = count;
        this.formula = formula;
        this.result = result;
        this.scale = scale;
        this.title = title;
        this.description = description;
        this.value = value;
        this.subtitle = subtitle;
        this.note = note;
        this.order = order;
        this.tag = tag;
        this.info = info;
        this.dateText = dateText;
        this.extra = extra;
        this.detail = detail;
        this.createdAt = createdAt;
    }


    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getFormula() {
        return formula;
    }

    public String getResult() {
        return result;
    }

    /**
     * The getter for count is named getCountValue, while its setter is setCount.
     */
    public int getCountValue() {
        return count;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public int getScale() {
        return scale;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDateText() {
        return dateText;
    }

    public String getTag() {
        return tag;
    }

    public int getOrder() {
        return order;
    }

    public String getInfo() {
        return info;
    }

    public String getExtra() {
        return extra;
    }

    public String getDetail() {
        return detail;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Pairs with getCountValue; the stored int is replaced with no range check.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
