/*
 * Merges table rows made of ExcelCell lists and renumbers them, where each row is indexed by
 * column and null marks an empty or consumed slot. mergeRow folds the next row's text elements
 * into the current row's cells, consuming covered next-row cells by nulling them when a current
 * cell spans columns, then rebuilds each merged cell's TextChunk and content. After rows are
 * merged or removed, reIndexRowNo resets each cell's Location x to its list index so row numbers
 * again match positions.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.extraction.ExcelCell;
import com.valtavel.table.engine.pdf.v1.model.Location;
import com.valtavel.table.engine.pdf.v1.model.Point;

import java.util.List;

import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class RowUtil {
    /**
     * 对newTables重建索引
     *
     * @param newTables 表格集合
     */
    public static void reIndexRowNo(List<List<ExcelCell>> newTables) {
        // Row numbers come from list position alone, so after the row at index 3 is removed, cells
        // that were in row 4 get x = 3; null slots are skipped.
        for (int i = 0; i < newTables.size(); i++) {
            List<ExcelCell> excelCells = newTables.get(i);
            for (int j = 0; j < excelCells.size(); j++) {
                ExcelCell excelCell = excelCells.get(j);
                if (null != excelCell) {
                    Location location = excelCell.getLocation();
                    //更新行号，start和end均更新
                    location.getStart().x = i;
                    location.getEnd().x = i;
                }
            }
        }
    }

    /**
     * 行合并
     *
     * @param currentRow 当前行
     * @param nextRow    下一行
     */
    public static void mergeRow(List<ExcelCell> currentRow, List<ExcelCell> nextRow) {
        //遍历当前行的每一个单元格
        for (int i = 0; i < currentRow.size(); i++) {
            ExcelCell currentExcelCell = currentRow.get(i);
            // nextRow must have at least as many entries as currentRow, since the same index is
            // read from both lists.
            ExcelCell nextExcelCell = nextRow.get(i);
            if (null == currentExcelCell) {
                // An empty current slot takes the next row's cell, which may itself be null; its
                // Location keeps the old row number until reIndexRowNo runs.
                currentRow.set(i, nextExcelCell);
            } else {
                Location location = currentExcelCell.getLocation();
                //获取当前单元格的文本字符
                List<TextElement> currentTextElements = getTextElements(currentExcelCell);
                //判断该单元格是否跨列
                //如果Start和End是相等的，即未跨列
                if (location.getStart().equals(location.getEnd())) {
                    if (null == nextExcelCell) {
                        continue;
                    }
                    List<TextElement> nextTextElements = getTextElements(nextExcelCell);
                    //将两个TextElements集合合并
                    currentTextElements.addAll(nextTextElements);
                } else {
                    //跨列的情况，需要将下一行中该列开始到结束的单元格集合合并到当前单元格
                    //遍历下一行的每一个ExcelCell
                    for (int j = 0; j < nextRow.size(); j++) {
                        //获取下一行的单元格
                        ExcelCell excelCell = nextRow.get(j);
                        if (null != excelCell) {
                            Location nextLocation = excelCell.getLocation();
                            Point start = nextLocation.getStart();
                            Point end = nextLocation.getEnd();
                            //判断当前单元格是否在跨列范围内
                            if (start.y >= location.getStart().y && end.y <= location.getEnd().y) {
                                List<TextElement> textElements = getTextElements(excelCell);
                                //加入合并列表中
                                currentTextElements.addAll(textElements);
                                //将处理过的单元格set为null
                                nextRow.set(j, null);
                            }
                        }
                    }
                }
                //最后将合并后的值更新到ExcelCell中
                if (!currentTextElements.isEmpty()) {
                    // Building a new TextChunk from the combined elements gives the cell text and
                    // bounds that cover both rows.
                    TextChunk textChunk = new TextChunk(currentTextElements);
                    currentExcelCell.setTextChunk(textChunk);
                    currentExcelCell.setContent(textChunk.getText());
                }
            }
        }
    }

    /**
     * 获取文本字符集合
     *
     * @param nextExcelCell 单元格
     * @return 文本字符集合
     */
    private static List<TextElement> getTextElements(ExcelCell nextExcelCell) {
        // Falls back to the cell's own chunk elements when CellUtil.getTextChunks returns null, so
        // the cell must carry a non-null TextChunk.
        TextChunk nextTextChunk = CellUtil.getTextChunks(nextExcelCell.getTextChunk());
        List<TextElement> nextTextElements;
        if (null == nextTextChunk) {
            nextTextElements = nextExcelCell.getTextChunk().getTextElements();
        } else {
            nextTextElements = nextTextChunk.getTextElements();
        }
        return nextTextElements;
    }
}
