/*
 * Pairs an extracted Tabula Table with the index and page of its source region and whether lattice
 * extraction was used. Only oPage can change after construction.
 */
package com.valtavel.table.engine.pdf.v1.model;

import technology.tabula.Page;
import technology.tabula.Table;

public class TableWithSpecIndex {
    public final int specIndex;
    public final int page;
    public final Table table;
    public final boolean isLattice;
    public Page oPage;


    public TableWithSpecIndex(Table t, int specIndex, int page, boolean isLattice) {
        this.specIndex = specIndex;
        this.table = t;
        this.page = page;
        this.isLattice = isLattice;
    }
}
