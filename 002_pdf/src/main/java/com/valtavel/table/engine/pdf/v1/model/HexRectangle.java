package com.valtavel.table.engine.pdf.v1.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import technology.tabula.Rectangle;
import technology.tabula.TextElement;

/**
 * 封装 {@link Rectangle} 对象, 添加额外功能
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class HexRectangle extends Rectangle {

    /**
     * table text
     * */
    private String text;

    /**
     * table text element list
     * */
    private List<TextElement> textElementList;

    /**
     * row size in table
     * */
    private int rowSize;

    /**
     * column size in table
     * */
    private int colSize;

    /**
     * start row index in table
     * */
    private int startRow;

    /**
     * start col index in table
     * */
    private int startCol;

    /**
     * index of this rectangle
     * */
    private int index;

    /**
     * Arguments come in Tabula's top-left order but setRect expects x (left) before y (top), hence
     * the swap.
     */
    public HexRectangle(float top, float left, float width, float height) {
        this.setRect(left, top, width, height);
    }

    /**
     * Copies only the geometry; text, sizes and indices keep their defaults.
     */
    public HexRectangle(Rectangle rectangle) {
        this.setRect(rectangle);
    }

}
