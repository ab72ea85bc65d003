/*
 * Carries the metadata and content of one extracted table: page and table index, cells as JSON and
 * as ExcelCell models, size, position, preceding text and extraction-mode flags. Lombok @Data
 * generates accessors, equals, hashCode and toString.
 */
package com.valtavel.table.engine.pdf.v1.extraction;

import java.util.List;

import lombok.Data;
import technology.tabula.Page;
import technology.tabula.Rectangle;

/**
 * 表格元数据
 */
@Data
public class ExcelData {

    /**
     * pdf格式，页码是从0开始的
     */
    private Integer pageNum;
    /**
     * pdf格式，同一页第几个表格
     */
    private Integer tableNum;
    /**
     * 直接输出表格的json数据
     */
    private String excelCells;
    /**
     * 输出表格的模型
     */
    private List<ExcelCell> excelList;
    private List<Page> pages;

    private int rowCount;
    private int colCount;
    private String prefixContent;
    /**
     * Lombok drops the is prefix here, so the accessors are isLattice() and setLattice(), and
     * likewise for isImageBased.
     */
    private boolean isLattice;
    private Rectangle rectangle;
    private boolean latticeExtract;
    private boolean isImageBased;

    public ExcelData() {
    }

}
