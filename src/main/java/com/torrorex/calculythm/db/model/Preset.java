package com.torrorex.calculythm.db.model;

/**
 * Row model for one preset. Only order can change after construction; title, body, category and
 * index are fixed by the constructor.
 */
public class Preset {
    /**
     * Not set by the constructor, so it is 0 until setOrder is called.
     */
    private int order;
    private int index;
    private String title;
    private String body;
    private String category;

    public Preset(int index, String title, String body, String category) {
        this.index = index;
        this.title = title;
        this.body = body;
        this.category = category;
    }

    //getter
    public String getTitle() { return this.title; }
    public int getIndex() {
        return index;
    }
    public int getOrder() {
        return this.order;
    }
    public String getBody() { return this.body; }
    public String getCategory() {
        return category;
    }
    //setter
    public void setOrder(int id) {
        this.order = id;
    }
}
