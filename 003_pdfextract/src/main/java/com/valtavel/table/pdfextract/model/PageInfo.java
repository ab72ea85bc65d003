/*
 * Mutable holder for a page number, four float values named w, h, l and t, and a tabula Rectangle.
 * Fields start at zero or null and are set one by one through setters; clone gives a copy that can
 * be changed without touching the original's primitive fields.
 */
package com.valtavel.table.pdfextract.model;

import technology.tabula.Rectangle;

public class PageInfo implements Cloneable{
    private int page;
    private float w;
    private float h;
    private float l;
    private float t;
    private Rectangle rectangle;

    public void setL(float l) {
        this.l = l;
    }

    public void setT(float t) {
        this.t = t;
    }

    public float getH() {
        return h;
    }

    public float getT() {
        return t;
    }

    public void setH(float h) {
        this.h = h;
    }

    public float getL() {
        return l;
    }

    public float getW() {
        return w;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public void setW(float w) {
        this.w = w;
    }

    /**
     * Shallow copy from Object.clone: the primitive fields are copied, but clone and original
     * point to the same Rectangle, so changing that rectangle shows in both.
     */
    @Override public PageInfo clone() {
        try {
            return (PageInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // can not reach, we implement Cloneable.
            throw new AssertionError();
        }
    }
}
