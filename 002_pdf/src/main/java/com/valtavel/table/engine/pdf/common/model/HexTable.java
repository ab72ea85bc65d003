/*
 * Lombok @Data holder for one detected table: bounds, flat cell list, ruling lines, page number,
 * table index and page size.
 */
package com.valtavel.table.engine.pdf.common.model;

import java.util.List;

import lombok.Data;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;

/**
 * hexTable结构对象
 */
@Data
public class HexTable {

    private Rectangle bounds; //坐标包围框
    private List<CellItem> cellItemList; //单元格内容，每一个单元格一个元素，无结构
    private int pageNumber; //所在页
    private int tableNum; //本页所在第几个表格
    /**
     * Lombok drops the is prefix here, generating isLattice() and setLattice(boolean).
     */
    private boolean isLattice; //是否有表格边框
    private List<Ruling> hLines; //横向的线
    private List<Ruling> vLines; //纵向的线
    private boolean isImageBased; //是否是图片
    private float pageHeight;//doc页面高度
    private float pageWidth; //doc页面宽度
}
