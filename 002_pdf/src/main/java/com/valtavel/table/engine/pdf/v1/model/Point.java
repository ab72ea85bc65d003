/*
 * A cell's grid coordinate; the fields are public alongside Lombok's accessors.
 */
package com.valtavel.table.engine.pdf.v1.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 单元格在表格中的位置：x 为行号，y 为列号
 */
@Data
@AllArgsConstructor
public class Point {
    public int x;
    public int y;
}
