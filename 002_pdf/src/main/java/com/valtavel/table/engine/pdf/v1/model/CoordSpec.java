/*
 * Holds a table region as left, right, top and bottom coordinates plus width and height, with its
 * page, its index among detected regions and flags for lattice or image-based extraction. It
 * converts to and from a Tabula Rectangle. Regions sort by page first, then by 10-unit bands of
 * top y, then by leftmost x.
 */
package com.valtavel.table.engine.pdf.v1.model;

import technology.tabula.Rectangle;

public class CoordSpec implements Comparable<CoordSpec> {
    public float x1;
    public float x2;
    public float y1;
    public float y2;
    public float width;
    public float height;
    public int specIndex;
    public boolean isLattice;
    public boolean addExtracted = false;
    private Integer page;
    private boolean isImageBased;

    public CoordSpec() {
    }

    public CoordSpec(Rectangle rectangle) {
        this.x1 = rectangle.getLeft();
        this.x2 = rectangle.getRight();
        this.y1 = rectangle.getTop();
        this.y2 = rectangle.getBottom();
        this.width = x2 - x1;
        this.height = y2 - y1;
    }


    public boolean isImageBased() {
        return isImageBased;
    }

    public void setImageBased(boolean imageBased) {
        isImageBased = imageBased;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    @Override
    public int compareTo(CoordSpec o) {
        // Both sides need a page set, or the equals call throws. The cast truncates y1 before
        // dividing, so tops 23.0 and 29.5 both fall in band 2 and the smaller left x decides.
        if(!this.page.equals(o.page))
            return this.page.compareTo(o.page);

        Integer thisY = (int) this.y1/10;
        Integer otherY = (int) o.y1/10;
        if(!thisY.equals(otherY))
            return thisY.compareTo(otherY);

        Float thisX = Math.min(this.x1,this.x2);
        Float otherX = Math.min(o.x1,o.x2);
        return thisX.compareTo(otherX);
    }

    public Rectangle toRectangle(){
        return new Rectangle(this.y1, this.x1, this.width, this.height);
    }
}
