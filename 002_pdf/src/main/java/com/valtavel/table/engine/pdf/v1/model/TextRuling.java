/*
 * Describes one column: position holds its left x at index 0 and its right x at index 1, along
 * with alignment flags, its chunks, maxTop and isFuzhuCol.
 */
package com.valtavel.table.engine.pdf.v1.model;

import java.util.ArrayList;
import java.util.List;

import technology.tabula.TextChunk;

/**
 * Desc:
 *      - 表头数据对象
 */
public class TextRuling {
    public boolean leftAlign;
    public boolean rightAlign;
    public float[] position;
    public List<TextChunk> chunkList = new ArrayList<>();
    public float maxTop;
    public boolean isFuzhuCol;

    public float getX() { return  position[0]; }

    public float getMaxTop() {
        return maxTop;
    }
}
