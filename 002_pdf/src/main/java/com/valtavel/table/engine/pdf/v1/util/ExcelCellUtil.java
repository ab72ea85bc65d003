/*
 * Maps rows of text chunks onto column spans to build cells that have a start and end row/column
 * location. Words listed in ColumnRemoveWords are blanked first, except the first one met. Each
 * remaining chunk is then matched against the column spans in textRulings. A chunk whose start
 * column reaches back into the previous cell on the same row is merged into that cell. rows and
 * cols bound the loops, so both lists need at least that many entries.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.constant.ColumnRemoveWords;
import com.valtavel.table.engine.pdf.v1.extraction.ExcelCell;
import com.valtavel.table.engine.pdf.v1.model.Location;
import com.valtavel.table.engine.pdf.v1.model.Point;
import com.valtavel.table.engine.pdf.v1.model.TextRuling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class ExcelCellUtil {

    public static List<ExcelCell> getExcelCells(List<List<TextChunk>> rowTextChunkList, List<TextRuling> textRulings, int rows, int cols) {
        // 删除多余的汉字
        boolean isFirst = true;
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);
            for (int j = 0; j < textChunks.size(); j++) {
                TextChunk textChunk = textChunks.get(j);
                if (ColumnRemoveWords.words.contains(textChunk.getText())) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        textChunks.set(j, TextChunk.EMPTY);
                    }
                }
            }
        }

        List<ExcelCell> excelCells = new ArrayList<ExcelCell>();
        for (int i = 0; i < rows; i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);
            for (TextChunk textChunk : textChunks) {
                if (TextChunk.EMPTY.equals(textChunk)) {
                    continue;
                }
                Map<Float, Float> leftMap = TextChunkUtil.getLeft(textChunk);
                Map<Float, Float> rightMap = TextChunkUtil.getRight(textChunk);
                // The first key of each map returned by TextChunkUtil serves as the chunk's left x
                // and right x.
                float nx1 = new ArrayList<>(leftMap.keySet()).get(0);
                float nx2 = new ArrayList<>(rightMap.keySet()).get(0);

                ExcelCell excelCell = null;
                // 最后一个文字块做对齐的时候需要考虑, 将最后一个字的宽度作为一种特殊的阈值
                List<TextElement> textElements = textChunk.getTextElements();
                TextElement textElement = textElements.get(textElements.size() - 1);
                double lastSignWidth = textElement.getWidth();

                for (int j = 0; j < cols; j++) {
                    TextRuling textRuling = textRulings.get(j);
                    // 文字块出现在该列，修改窄边
                    float[] position = textRuling.position;

                    float mx1 = position[0];
                    float mx2 = position[1];

                    // Before the overlap test, the chunk's edges are pulled inward by 10% of its
                    // width. They are pulled in by the width of its last character instead when
                    // that width is larger but still narrower than the chunk. Example: a chunk 40
                    // wide ending in an 8-wide glyph shrinks by 8 on each side, not by 4.
                    float v = (nx2 - nx1) * 0.1f;
                    if (v < lastSignWidth && nx2 - nx1 > lastSignWidth) {
                        v = (float) lastSignWidth;
                    }

                    boolean isIntersect = PositionUtil.isOverlap(mx1, mx2, nx1 + v, nx2 - v);
                    if (isIntersect) {
                        if (null == excelCell) {
                            // The first overlapping column starts the cell. An isFuzhuCol column
                            // is used for this only if PositionUtil.isContains accepts the column
                            // span and the shrunk chunk span. Later overlapping non-isFuzhuCol
                            // columns only move the end column.
                            if (!textRuling.isFuzhuCol || PositionUtil.isContains(new float[]{mx1, mx2}, new float[]{nx1 + v, nx2 - v})) {
                                excelCell = new ExcelCell();
                                excelCell.setContent(textChunk.getText());
                                excelCell.setTextChunk(textChunk);
                                Point point = new Point(i, j);
                                excelCell.setLocation(new Location(point, point));
                            }
                        } else {
                            // 有的文字块适合多个文字列对齐，取最小列，辅助列上能包住的除外
                            if (!textRuling.isFuzhuCol) {
                                Location location = excelCell.getLocation();
                                location.setEnd(new Point(i, j));
                            }
                        }
                    }
                }

                if (null != excelCell) {
                    if (!excelCells.isEmpty()) {
                        ExcelCell lastCell = excelCells.get(excelCells.size() - 1);
                        Location lastLocation = lastCell.getLocation();
                        Location currentLocation = excelCell.getLocation();
                        // Point x is the row and y is the column. A cell on the same row whose
                        // start column is at or before the previous cell's end column is merged
                        // into that cell. Its elements are appended in place to the previous
                        // chunk's list, the content is rebuilt and the end moves to the new cell's
                        // end.
                        if (lastLocation.getEnd().x == currentLocation.getStart().x &&
                                currentLocation.getStart().y <= lastLocation.getEnd().y) {
                            List<TextElement> lastTextElements = lastCell.getTextChunk().getTextElements();
                            List<TextElement> crtTextElements = excelCell.getTextChunk().getTextElements();
                            lastTextElements.addAll(crtTextElements);
                            lastCell.setTextChunk(new TextChunk(lastTextElements));
                            lastCell.setContent(lastCell.getTextChunk().getText());
                            lastCell.getLocation().setEnd(currentLocation.getEnd());
                            continue;
                        }
                    }
                    excelCells.add(excelCell);
                }
            }
        }

        return excelCells;
    }


}
