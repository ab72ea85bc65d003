/*
 * One table cell: its text, the TextChunk it came from, its grid span and its rectangle, with
 * Lombok accessors, equals and hashCode.
 */
package com.valtavel.table.engine.pdf.v1.extraction;

import com.valtavel.table.engine.pdf.v1.model.HexRectangle;
import com.valtavel.table.engine.pdf.v1.model.Location;

import lombok.Data;
import technology.tabula.TextChunk;

/**
 * 表格单元格
 */
@Data
public class ExcelCell {
    private String content;
    private TextChunk textChunk;
    private Location location;
    private HexRectangle rectangle;
}
