/*
 * Lombok supplies accessors, equals, hashCode, toString and an (l, t, w, h, page) constructor.
 */
package com.valtavel.table.pdfextract.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Position {
    private float l;
    private float t;
    private float w;
    private float h;

    private int page;
}
