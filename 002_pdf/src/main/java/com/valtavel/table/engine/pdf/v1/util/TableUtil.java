/*
 * Groups OCR text chunks into rows, derives vertical column rulings from those rows and turns the
 * result into a grid of spreadsheet cells. It also holds row-cleaning passes and a trimmer that
 * drops empty table rows. initOcrRowList expects the chunks in top-to-bottom order, because it
 * compares each chunk only with the baseline of the row being built. Rulings come from
 * TextRulingUtil, are merged, resized and given one extra ruling at the right edge of all chunks,
 * and then ExcelCellUtil fills a rows × cols grid. The private passes and trimTable all edit the
 * given lists in place, stepping their loop index back after each removal.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.extraction.ExcelCell;
import com.valtavel.table.engine.pdf.v1.model.TextRuling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.Rectangle;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class TableUtil {
    private final static Logger log = LoggerFactory.getLogger(TableUtil.class);

    /**
     * 初始化单元格信息
     *
     * @param textChunks 文字块
     * @return 排序好的单元格列表
     */
    public static List<ExcelCell> initOcrRowList(List<TextChunk> textChunks) {
        // Each inner list is one visual row; tmpY holds the y of the row currently being filled.
        List<List<TextChunk>> rowTextChunkList = new ArrayList<>();
        double tmpY = 0;
        List<TextChunk> tmpTextChunkList = new ArrayList<>();
        for (TextChunk textChunk : textChunks) {
            double y = textChunk.y;
            // A tmpY of 0 means no row baseline has been set yet, so the first chunk opens the
            // first row.
            if (tmpY == 0) {
                tmpY = textChunk.getY();
                tmpTextChunkList = new ArrayList<>();
            }
            // A row break is taken when the vertical jump exceeds half the current chunk's height.
            // For example, with baseline 100 and height 10, a chunk at y = 106 starts a new row (6
            // > 5), while one at y = 104 stays in the same row.
            if (Math.abs(y - tmpY) > textChunk.getHeight() * 0.5) {
                tmpY = y;
                rowTextChunkList.add(tmpTextChunkList);
                tmpTextChunkList = new ArrayList<>();
            }
            tmpTextChunkList.add(textChunk);
        }
        // The row still being filled is added after the loop, so an empty input still yields one
        // empty row.
        rowTextChunkList.add(tmpTextChunkList);

        List<TextRuling> textRulings = TextRulingUtil.getVerticalTextRulings(rowTextChunkList, true);

        // 如果没有切割线说明识别失败
        if (textRulings.isEmpty()) {
            // Without any vertical ruling no column can be cut, so the recognition is treated as
            // failed and no cells are returned.
            return Collections.emptyList();
        }

        // Merging, resizing and adding the right-edge ruling all work on this same list, so the
        // column count must be read only after all three calls.
        TextRulingUtil.mergeTextRuling(textRulings);

        TextRulingUtil.resizeVerticalLine(textRulings);

        // The closing ruling sits at the right edge of the bounding box of every input chunk, so
        // the text in the last column lies inside a column.
        TextRulingUtil.addTheExtraTextRuling(Utils.bounds(textChunks).getRight(), textRulings);

        // The grid is sized one row per grouped line and one column per ruling left after the
        // adjustments.
        int rows = rowTextChunkList.size();
        int cols = textRulings.size();

        return ExcelCellUtil.getExcelCells(rowTextChunkList, textRulings, rows, cols);
    }

    /**
     * The order matters. Underscore removal can turn chunks into EMPTY, and the bracket passes
     * then skip those chunks while deleteFirstEmptyCol can drop them. Dash merging runs last, on
     * the chunks left after every removal.
     */
    private static void preprocessor(List<List<TextChunk>> rowTextChunkList) {
        deleteUnUsuallyLine(rowTextChunkList);
        deleteShortLineStartRows(rowTextChunkList);
        deleteUnderLineSign(rowTextChunkList);
        handleRightBracketStart(rowTextChunkList);
        handleLeftBracketStart(rowTextChunkList);
        deleteFirstEmptyCol(rowTextChunkList);
        mergeIntersectCols(rowTextChunkList);
    }

    /**
     * The ASCII branch needs the whole text to be a single '-', while the other branch tests only
     * the first character against the Unicode dash range from the hyphen to the horizontal bar.
     * Empty text gives false.
     */
    private static boolean isShortLine(String text) {
        if (StringUtil.isEmpty(text)) {
            return false;
        }
        return String.valueOf('-').equals(text) || (text.charAt(0) >= '‐' && text.charAt(0) <= '―');
    }

    /**
     * Fuses neighbouring dash chunks within each row so that a broken rule becomes one chunk.
     */
    private static void mergeIntersectCols(List<List<TextChunk>> rowTextChunkList) {
        for (List<TextChunk> textChunks : rowTextChunkList) {
            for (int i = 0; i < textChunks.size() - 1; i++) {
                TextChunk cur = textChunks.get(i);
                TextChunk next = textChunks.get(i + 1);
                if (isShortLine(cur.getText()) && isShortLine(next.getText())) {

                    // The gap allowed is the wider of the two chunk widths. For example, cur right
                    // 50 with width 6 and next left 54 with width 4 gives a gap of 4 ≤ 6, so the
                    // two merge.
                    if (next.getLeft() - cur.getRight() <= Math.max(cur.getWidth(), next.getWidth())) {
                        List<TextElement> textElements = cur.getTextElements();
                        textElements.addAll(next.getTextElements());
                        // Sorting by left edge keeps the merged text in reading order whichever
                        // chunk held which elements.
                        textElements.sort(Comparator.comparingDouble(Rectangle::getLeft));
                        textChunks.set(i, new TextChunk(textElements));
                        textChunks.remove(i + 1);
                        // The index is stepped back so the merged chunk is tested again against
                        // its new right neighbour, which lets a chain of dashes collapse into one
                        // chunk.
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Only the first chunk of each row is checked, and it is removed once. A second empty chunk
     * that shifts into first place stays.
     */
    private static void deleteFirstEmptyCol(List<List<TextChunk>> rowTextChunkList) {
        if (rowTextChunkList.isEmpty()) {
            return;
        }
        for (List<TextChunk> textChunks : rowTextChunkList) {
            if (textChunks.isEmpty()) {
                continue;
            }
            TextChunk textChunk = textChunks.get(0);
            if (TextChunkUtil.isEmpty(textChunk)) {
                textChunks.remove(0);
            }
        }
    }

    /**
     * Moves a lone ")" chunk onto the end of the chunk before it, so "(12" followed by ")" becomes
     * "(12)". A bracket is never attached to an empty predecessor.
     */
    private static void handleRightBracketStart(List<List<TextChunk>> rowTextChunkList) {
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);

            if (textChunks.isEmpty()) {
                continue;
            }

            for (int j = 1; j < textChunks.size(); j++) {
                TextChunk lastChunk = textChunks.get(j - 1);
                if (TextChunkUtil.isEmpty(lastChunk)) {
                    continue;
                }
                TextChunk textChunk = textChunks.get(j);

                if (")".equals(StringUtil.normalize(textChunk.getText()))) {
                    List<TextElement> textElements = textChunk.getTextElements();
                    for (int k = 0; k < textElements.size(); k++) {
                        TextElement textElement = textElements.get(k);
                        if (")".equals(StringUtil.normalize(textElement.getText()))) {
                            List<TextElement> tmpList = lastChunk.getTextElements();
                            tmpList.add(textElement);
                            textChunks.set(j - 1, new TextChunk(tmpList));
                            // After the removal the next chunk has shifted to index j; stepping j
                            // back lets the loop test it against the merged chunk.
                            textChunks.remove(j);
                            j--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the right-bracket pass. A lone "(" chunk is inserted at the front of the following
     * non-empty chunk, and the bracket's own slot is removed.
     */
    private static void handleLeftBracketStart(List<List<TextChunk>> rowTextChunkList) {
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);

            if (textChunks.isEmpty()) {
                continue;
            }
            for (int j = 0; j < textChunks.size() - 1; j++) {
                TextChunk nextChunk = textChunks.get(j + 1);
                if (TextChunkUtil.isEmpty(nextChunk)) {
                    continue;
                }

                TextChunk textChunk = textChunks.get(j);


                if ("(".equals(StringUtil.normalize(textChunk.getText()))) {
                    List<TextElement> textElements = textChunk.getTextElements();
                    for (int k = 0; k < textElements.size(); k++) {
                        TextElement textElement = textElements.get(k);
                        if ("(".equals(StringUtil.normalize(textElement.getText()))) {
                            List<TextElement> tmpList = nextChunk.getTextElements();
                            // Index 0 puts the bracket before the following text, so the rebuilt
                            // chunk reads "(" first.
                            tmpList.add(0, textElement);
                            textChunks.set(j + 1, new TextChunk(tmpList));
                            textChunks.remove(j);
                            // The merged chunk now sits at index j, so stepping back re-examines
                            // it on the next pass; when j is 0 it becomes -1 and then returns to
                            // 0.
                            j--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips every "_" element from non-empty chunks. A chunk left with no elements is replaced by
     * TextChunk.EMPTY so later passes treat it as empty.
     */
    private static void deleteUnderLineSign(List<List<TextChunk>> rowTextChunkList) {
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);

            for (int j = 0; j < textChunks.size(); j++) {
                TextChunk chunk = textChunks.get(j);

                if (TextChunkUtil.isEmpty(chunk)) {
                    continue;
                }

                List<TextElement> textElements = chunk.getTextElements();
                if (!textElements.isEmpty()) {
                    int size = textChunks.size();
                    for (int k = 0; k < textElements.size(); k++) {
                        if ("_".equals(textElements.get(k).getText())) {
                            textElements.remove(k);
                            // Stepping k back keeps the scan on the element that shifted into the
                            // removed slot.
                            k--;
                        }

                        if (textElements.isEmpty()) {
                            textChunks.set(j, TextChunk.EMPTY);
                        } else if (size != textElements.size()) {
                            textChunks.set(j, new TextChunk(textElements));
                        }
                    }
                }
            }
        }
    }

    /**
     * A row with 20 or more chunks is dropped outright, and i is stepped back because the next row
     * shifts into slot i.
     */
    private static void deleteUnUsuallyLine(List<List<TextChunk>> rowTextChunkList) {
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            if (rowTextChunkList.get(i).size() >= 20) {
                rowTextChunkList.remove(i);
                i--;
            }
        }
    }

    /**
     * A row is removed when every non-empty chunk consists only of "-" elements, which includes
     * rows with no non-empty chunk at all. Otherwise, if some chunk holds three or more dashes,
     * the dashes in that row are cut back.
     */
    private static void deleteShortLineStartRows(List<List<TextChunk>> rowTextChunkList) {
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);
            boolean isAllShortLine = true;
            int count = 0;
            for (int j = 0; j < textChunks.size(); j++) {
                TextChunk chunk = textChunks.get(j);

                if (TextChunkUtil.isEmpty(chunk)) {
                    continue;
                }

                // cnt counts single-dash elements; a chunk with at least three of them marks the
                // row for cutting.
                long cnt = chunk.getTextElements().stream().filter(textElement -> "-".equals(textElement.getText())).count();
                if (cnt >= 3) {
                    count++;
                }
                if (chunk.getTextElements().size() != cnt) {
                    isAllShortLine = false;
                }
            }
            if (isAllShortLine) {
                rowTextChunkList.remove(i);
                i--;
            } else if (count > 0) {
                for (int k = 0; k < textChunks.size(); k++) {
                    TextChunk textChunk = textChunks.get(k);

                    if (TextChunkUtil.isEmpty(textChunk)) {
                        continue;
                    }
                    List<TextElement> textElements = textChunk.getTextElements();
                    // A chunk whose whole text is three or more dashes keeps only its last
                    // element. For example, "---" shrinks to one "-".
                    if (textChunk.getText().matches("-{3,}")) {
                        TextElement textElement = textElements.get(textElements.size() - 1);
                        textChunks.set(k, new TextChunk(Collections.singletonList(textElement)));
                    } else {
                        // In mixed chunks the dash elements are dropped, so "a-b" becomes "ab".
                        // The chunk is left unchanged if that would leave nothing.
                        List<TextElement> collect = textElements.stream().filter(textElement -> !"-".equals(textElement.getText())).collect(Collectors.toList());
                        if (!collect.isEmpty()) {
                            textChunks.set(k, new TextChunk(collect));
                        }
                    }
                }
            }
        }
    }

    private static void normalizeRowList(List<List<TextChunk>> rowTextChunkList) {
        if (rowTextChunkList.isEmpty()) {
            return;
        }
        // Tables with fewer than five rows are left as they are.
        if (rowTextChunkList.size() < 5) {
            return;
        }

        int notEmptyChunk = 0;
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);

            // Only the EMPTY constant counts here; a first chunk with blank text still counts as
            // not empty.
            if (!TextChunk.EMPTY.equals(textChunks.get(0))) {
                notEmptyChunk++;
            }
        }

        // 如果存在很多无效列，则删除第一列
        if (notEmptyChunk < 2 && rowTextChunkList.size() > 6) {
            for (int i = 0; i < rowTextChunkList.size(); i++) {
                List<TextChunk> textChunks = rowTextChunkList.get(i);

                TextChunk first = textChunks.get(0);
                // An EMPTY first chunk, or one with no neighbour, is simply dropped. Otherwise its
                // elements are folded into the second chunk, so the first column disappears
                // without losing text.
                if (TextChunk.EMPTY.equals(first) || textChunks.size() <= 1) {
                    textChunks.remove(0);
                    continue;
                }
                TextChunk next = textChunks.get(1);


                // The first chunk's elements go before the second's, which keeps the combined text
                // in reading order.
                List<TextElement> textElements = first.getTextElements();
                textElements.addAll(next.getTextElements());
                textChunks.set(1, new TextChunk(textElements));
                textChunks.remove(0);
            }
        }

        // 首列为"-"且下一列以汉字开头时，将两列合并
        for (int i = 0; i < rowTextChunkList.size(); i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);

            if (textChunks.isEmpty()) {
                continue;
            }

            if (TextChunk.EMPTY.equals(textChunks.get(0))) {
                continue;
            }

            TextChunk textChunk = textChunks.get(0);

            if ("-".equals(textChunk.getText().trim()) && textChunks.size() > 1) {
                TextChunk chunk = textChunks.get(1);

                List<TextElement> textElements = chunk.getTextElements();
                if (!textElements.isEmpty()) {
                    // The match needs the whole first element to be exactly one common CJK
                    // ideograph, so a leading "-" joins text such as a Chinese item name.
                    if (textElements.get(0).getText().matches("[\\u4e00-\\u9fa5]")) {
                        textChunks.set(0, TextChunkUtil.merge(textChunk, chunk));
                        textChunks.remove(1);
                    }
                }
            }
        }
    }

    /**
     * 表格修正
     *
     * @param newTables 表格的每个单元格
     */
    public static void trimTable(List<ExcelCell[]> newTables) {
        // Drops rows whose cells are all null; a zero-length row array counts as empty too.
        for (int i = 0; i < newTables.size(); i++) {
            ExcelCell[] excelCells = newTables.get(i);

            boolean isEmptyRow = true;
            for (ExcelCell excelCell : excelCells) {
                if (null != excelCell) {
                    isEmptyRow = false;
                    break;
                }
            }
            if (isEmptyRow) {
                // The post-decrement keeps the loop on the row that shifts into slot i. For
                // example, with rows [A, empty, B], B moves to index 1 and is still checked.
                newTables.remove(i--);
            }
        }
    }

}
