/*
 * Pairs two grid Points as a cell's span; Lombok adds both constructors, accessors, equals and
 * hashCode.
 */
package com.valtavel.table.engine.pdf.v1.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 单元格的起止位置，end 包含在内
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Location {
    private Point start;
    private Point end;
}
