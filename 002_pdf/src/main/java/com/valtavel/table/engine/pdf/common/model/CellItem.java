/*
 * Lombok @Data holder pairing a cell's row and column numbers and sizes with its Tabula text
 * chunk, rectangle and table id.
 */
package com.valtavel.table.engine.pdf.common.model;

import lombok.Data;
import technology.tabula.Rectangle;
import technology.tabula.TextChunk;

/**
 * 表格单元
 */
@Data
public class CellItem {

    private int rowNo;
    private int rowSize;
    private int colNo;
    private int colSize;
    private TextChunk textChunk;
    private Rectangle rectangle;
    private String tableId;
}
