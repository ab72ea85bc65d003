/*
 * A Tabula Rectangle that also carries its page number and an optional CoordSpec. Lombok generates
 * the accessors, and equality leaves out the superclass fields.
 */
package com.valtavel.table.engine.pdf.v1.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import technology.tabula.Rectangle;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class RectangleWithPage extends Rectangle {

    private CoordSpec coordSpec;

    /**
     * page number
     * */
    private int pageNum;

    public RectangleWithPage(float top, float left, float width, float height, int pageNum) {
        super(top, left, width, height);
        this.pageNum = pageNum;
    }
}
