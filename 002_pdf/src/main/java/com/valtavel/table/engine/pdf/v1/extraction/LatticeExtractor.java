/*
 * Turns ruled tables inside a region of a PDF page into ExcelCell objects that carry grid
 * positions and text. extractHVLines finds the horizontal and vertical rulings around the region's
 * text. It merges near-duplicate lines with cleanHLines2 and cleanVLines2, can add missing border
 * lines, and then snaps and trims the lines in expandLinesAndClip; extract consumes the pair it
 * returns. extract, forceExtract and forceExtractByChunk each build cells from a line pair with
 * tabula's SpreadsheetExtractionAlgorithm.findCells, give each cell its text, and turn cell edges
 * into row and column indices and spans. Text goes to cells first come, first served:
 * getRoiTextElements removes matched elements from the shared list and getRoiTextChunks marks
 * chunks in a flag array, so text taken by one cell is not offered to later cells.
 */
package com.valtavel.table.engine.pdf.v1.extraction;

import com.valtavel.goframe.youtu.api.YoutuApi;
import com.valtavel.goframe.youtu.generalocr.model.GeneralOcrModel;
import com.valtavel.goframe.youtu.generalocr.model.ItemsItem;
import com.valtavel.goframe.youtu.model.CoordsItem;
import com.valtavel.goframe.youtu.model.WordsItem;
import com.valtavel.table.base.util.ImageUtil;
import com.valtavel.table.engine.pdf.common.extractor.CommonExtractor;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.util.LiuShuiUtil;
import com.valtavel.table.engine.pdf.common.util.TextElementUtil;
import com.valtavel.table.engine.pdf.v1.model.HexRectangle;
import com.valtavel.table.engine.pdf.v1.model.Location;
import com.valtavel.table.engine.pdf.v1.model.Point;
import com.valtavel.table.engine.pdf.v1.util.PDFUtil;
import com.valtavel.table.engine.pdf.v1.util.PDPageUtil;
import com.valtavel.table.engine.pdf.v1.util.PositionUtil;
import com.valtavel.table.engine.pdf.v1.util.RulingUtil;
import com.valtavel.table.engine.pdf.v1.util.StringUtil;
import com.valtavel.table.engine.pdf.v1.util.TextChunkUtil;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.Cell;
import technology.tabula.Page;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

/**
 * Only static methods and a static logger, so no instance state is shared between calls.
 */
public class LatticeExtractor {

    private static final Logger log = LoggerFactory.getLogger(LatticeExtractor.class);

    /**
     * @param pdDocument PDF document
     * @param page PDF page
     * @param roi Rectangle to extract
     * @param bufferedImages BufferedImage
     * @return the extracted line segments({@link Pair<List,List>})
     * @throws IOException
     */
    public static Pair<List<Ruling>, List<Ruling>> extractHVLines(ExtractConfig config, PDDocument pdDocument, Page page,
                                                                  Rectangle roi, Map<Integer, BufferedImage> bufferedImages,
                                                                  boolean return_directly) throws IOException {

        // Returns null when the region holds no text, when either line list is empty after fixing,
        // when fewer than two horizontal lines survive, or when border filtering leaves no
        // vertical line. With return_directly it returns the raw pair from PDFUtil before any
        // fixing, sorting or cleaning.
        log.info("page is " + page.getPageNumber());

        List<TextElement> text = page.getText(roi);
        if (text.size() == 0) {
            return null; // no text
        }

        // Get the smallest area that can contain this text, and then expand the boundaries
        Rectangle minimal = Utils.bounds(text);
        // The clone keeps minimal untouched by the padding below. minimal is still needed as the
        // text bounds for the top-line check and for expandLinesAndClip, which also moves its
        // edges. Example: text spanning left 50 to right 300 and top 80 to bottom 400 gives a
        // padded box of 40..310 by 75..405, clamped to the page.
        Rectangle expandedRoi = (Rectangle) minimal.clone();
        expandedRoi.setLeft(Math.max(0F, minimal.getLeft() - 10f)); // add some margins horizontally to detect vlines
        expandedRoi.setRight(Math.min(page.getRight(), minimal.getRight() + 10f));
        expandedRoi.setTop(Math.max(0F, minimal.getTop() - 5f)); // add some margins vertically to detect hlines
        expandedRoi.setBottom(Math.min(page.getBottom(), minimal.getBottom() + 5f));

        if (config != null) {
            // The roi edge replaces the padded text edge unless the roi starts more than 100 to
            // the right of it. Example: padded left 40; roi left 20 gives 20, roi left 90 gives
            // 90, roi left 200 keeps 40.
            if (roi.getLeft() < expandedRoi.getLeft() ||
                    roi.getLeft() - expandedRoi.getLeft() < 100 && roi.getLeft() - expandedRoi.getLeft() > 0) {
                expandedRoi.setLeft(roi.getLeft());
            }

            // Mirror of the left rule: the roi right edge is used unless it lies more than 100 to
            // the left of the padded text edge.
            if (roi.getRight() > expandedRoi.getRight() ||
                    roi.getRight() - expandedRoi.getRight() < 100 && roi.getRight() - expandedRoi.getRight() > 0) {
                expandedRoi.setRight(roi.getRight());
            }

            // Vertically the box only grows, so it always covers at least the roi's top and
            // bottom.
            if (expandedRoi.getTop() > roi.getTop()) {
                expandedRoi.setTop(roi.getTop());
            }

            if (expandedRoi.getBottom() < roi.getBottom()) {
                expandedRoi.setBottom(roi.getBottom());
            }
        }

        // The chunks are built from the same text list and are only used by the resize step below.
        List<TextChunk> textChunks = TextElementUtil.parseTextChunksFromOriginText(text, page);

        if (config != null && config.isLiushui()) {
            LiuShuiUtil.resizeRectByTableLine(textChunks, expandedRoi, page);
        }

        // rulings to detect points
        //Find line segments
        Pair<List<Ruling>, List<Ruling>> hvRulingPair = PDFUtil.getHVRulingPair(pdDocument, page, expandedRoi, bufferedImages);

        // Early exit for callers that want the detected lines unprocessed; nothing below runs, so
        // the lists are neither fixed nor sorted.
        if (return_directly) {
            return hvRulingPair;
        }

        List<Ruling> roiHLines = hvRulingPair.getLeft();
        // Each list is fixed before its emptiness is checked, because a non-empty raw list can
        // still end up empty.
        RulingUtil.fixHorizontalRulings(roiHLines);
        if (roiHLines.isEmpty()) {
            return null;
        }

        //Get vertical straight lines
        List<Ruling> roiVLines = hvRulingPair.getRight();
        RulingUtil.fixVerticalRulings(roiVLines);
        if (roiVLines.isEmpty()) {
            return null;
        }

        // cleanHLines2 and cleanVLines2 compare only list neighbours, so the lists must be sorted
        // by position first, or lines at nearly the same height would not be averaged together.
        roiHLines.sort((o1, o2) -> Float.compare(o1.y1, o2.y1));
        roiVLines.sort((o1, o2) -> Float.compare(o1.x1, o2.x1));

        cleanHLines2(roiHLines);
        cleanVLines2(roiVLines);

        // The cleaners rebuild the lists from a hash map grouped by coordinate, whose iteration
        // order does not follow position, so the lists are sorted again.
        roiHLines.sort((o1, o2) -> Float.compare(o1.y1, o2.y1));
        roiVLines.sort((o1, o2) -> Float.compare(o1.x1, o2.x1));


        //基金对账单
        if (config != null && config.isJijinduizhangdan()) {
            for (int i = 0; i < roiVLines.size(); i++) {

                Ruling vLine = roiVLines.get(i);
                float value = Math.abs(vLine.getTop() - roiHLines.get(0).getTop());
                float value2 = Math.abs(vLine.getBottom() - roiHLines.get(roiHLines.size() - 1).getTop());

                if (value > 5 && value < 30 && value2 < 10f) {
                    vLine.setTop(roiHLines.get(0).getTop());
                }
            }
        }


        // minY ends as the highest (smallest) top among vertical lines; 9999 only serves as the
        // starting value.
        float minY = 9999f;
        for (int i = 0; i < roiVLines.size(); i++) {
            if (roiVLines.get(i).getTop() < minY) {
                minY = roiVLines.get(i).getTop();
            }
        }

        //删除第一个线以上的横线
        for (int i = 0; i < roiHLines.size(); i++) {
            // Because the list is sorted by top, removing index 0 while it lies more than 8 above
            // minY strips every leading horizontal line above the grid. Example: minY 100 and
            // horizontal tops 60, 85, 95, 150; 60 and 85 are removed, 95 stops the removal.
            if (roiHLines.get(0).getTop() < minY - 8) {
                roiHLines.remove(i);
                i--;
            }
        }


        // A single horizontal line cannot bound a row, so no table is reported.
        if (roiHLines.size() < 2) {
            return null;
        }

        //横线
        float left = roiHLines.get(0).getLeft();
        // maxHeight is the span from the first to the last horizontal line. left and right come
        // from the first line and are the reference ends used to spot short border stubs.
        float maxHeight = roiHLines.get(roiHLines.size() - 1).getTop() - roiHLines.get(0).getTop();
        float right = roiHLines.get(0).getRight();

        // The border repair steps below run only when a config is given.
        if (config != null) {

            if (roiVLines.size() != page.getVerticalRulings().size()) {//当面积提取与全页面提取一致时，不再去去除线段，防止有的全边框有问题
                for (int i = 0; i < roiVLines.size(); i++) {
                    if (Math.abs(roiVLines.get(i).getLeft() - left) < 5 && maxHeight - roiVLines.get(i).getHeight() > 10) {
                        roiVLines.remove(i);
                        i--;
                    } else if (Math.abs(roiVLines.get(i).getRight() - right) < 5 && maxHeight - roiVLines.get(i).getHeight() > 10) {
                        roiVLines.remove(i);
                        i--;
                    }
                }
            }

            // Every vertical line may have been dropped as a stub, leaving nothing to form cells.
            if (roiVLines.size() < 1) {
                return null;
            }

            //判断竖线是否包含边框竖线，是否需要补充边框
            float minLeft = 9999f;
            // The loop finds the leftmost left end and rightmost right end among horizontal lines
            // and counts how many lines end within 5 of that extreme. A new extreme resets its
            // count to 1. Example: lefts 50, 51, 120, 49 give minLeft 50 with a count of 3, since
            // 120 is ignored and 49 is within 5 of 50.
            float maxRight = 0f;
            int minLeftCount = 0;
            int maxRightCount = 0;
            float marginThrehold = 5f;
            for (Ruling line : roiHLines) {
                float leftValue = Math.abs(line.getLeft() - minLeft);
                float rightValue = Math.abs(line.getRight() - maxRight);
                if (leftValue > marginThrehold) {
                    if (line.getLeft() < minLeft) {
                        minLeft = line.getLeft();
                        minLeftCount = 1;
                    }
                } else {
                    minLeftCount += 1;
                }

                if (rightValue > marginThrehold) {
                    if (line.getRight() > maxRight) {
                        maxRight = line.getRight();
                        maxRightCount = 1;
                    }
                } else {
                    maxRightCount += 1;
                }
            }


            // When the first vertical line runs more than 10 below the last horizontal line and
            // the first and last vertical lines end within 5 of each other, a bottom line is added
            // at the lower of the two ends. Appending keeps the top order because it lies below
            // every existing line.
            if (roiVLines.get(0).getBottom() - roiHLines.get(roiHLines.size() - 1).getTop() > 10 &&
                    Math.abs(roiVLines.get(0).getBottom() - roiVLines.get(roiVLines.size() - 1).getBottom()) < 5) {
                //竖线超出最后一条横线，补充底部横线
                float bottom = Math.max(roiVLines.get(0).getBottom(), roiVLines.get(roiVLines.size() - 1).getBottom());
                Ruling newHline = new Ruling(0, 0, 0, 0);
                newHline.setLeft(Math.min(minLeft, roiVLines.get(0).getLeft()));
                newHline.setRight(Math.max(maxRight, roiHLines.get(roiHLines.size() - 1).getRight()));
                newHline.setTop(bottom);
                newHline.setBottom(bottom);

                roiHLines.add(newHline);
            }

            //竖线高于第一条横线时，补充顶部横线
            if (roiHLines.get(0).getTop() - minimal.getTop() > 8) {
                float minVLineTop = 9999f;
                for (Ruling line : roiVLines) {
                    if (line.getTop() < minVLineTop) {
                        minVLineTop = line.getTop();
                    }
                }
                if (roiHLines.get(0).getTop() - minVLineTop > 5) {
                    Ruling newHline = new Ruling(0f, 0f, 0f, 0f);
                    newHline.setLeft(roiHLines.get(0).getLeft());
                    newHline.setRight(roiHLines.get(0).getRight());
                    newHline.setTop(minVLineTop);
                    newHline.setBottom(minVLineTop);

                    roiHLines.add(0, newHline);
                }
            }


            // A left border is treated as present when over 30% of horizontal lines, or at least
            // 3, start at minLeft. Example: 10 lines with a count of 4 gives 0.4 and passes. The
            // ratio uses the list size after any lines were added above.
            if ((float) minLeftCount / roiHLines.size() > 0.3 || minLeftCount >= 3) {
                //必须包含竖线
                Ruling leftVLine = roiVLines.get(0);
                // If the lines start more than 5 left of the first vertical line, a new vertical
                // line at minLeft spanning the roi height is put in front, keeping the list
                // ordered by left.
                if (minLeft < leftVLine.getLeft() &&
                        Math.abs(minLeft - leftVLine.getLeft()) > 5) {   //有时候，虽然边缘有线，但是不在roi范围以内
                    leftVLine = new Ruling(0, 0, 0, 0);
                    leftVLine.setLeft(minLeft);
                    leftVLine.setRight(minLeft);
                    leftVLine.setTop(roi.getTop());
                    leftVLine.setBottom(roi.getBottom());
                    roiVLines.add(0, leftVLine);
                }

                // The existing or new left line is stretched to the full roi height when its
                // height differs from it by more than 10, except in the isLiushui mode.
                if (Math.abs(leftVLine.getHeight() - roi.getHeight()) > 10 && config != null && !config.isLiushui()) {
                    leftVLine.setTop(roi.getTop());
                    leftVLine.setBottom(roi.getBottom());
                }
            }


            // The right border uses a stricter vote than the left one: more than half of the
            // lines, or more than 3, must end at maxRight.
            if ((float) maxRightCount / roiHLines.size() > 0.5 || maxRightCount > 3) {
                //必须包含竖线
                Ruling rightVLine = roiVLines.get(roiVLines.size() - 1);
                // A new right line is appended only when maxRight lies more than 5 to the right of
                // the last vertical line, so the list stays ordered by left.
                if (maxRight > rightVLine.getRight() &&
                        Math.abs(maxRight - rightVLine.getRight()) > 5) {

                    rightVLine = new Ruling(0f, 0f, 0f, 0f);
                    rightVLine.setLeft(maxRight);
                    rightVLine.setRight(maxRight);

                    rightVLine.setTop(roi.getTop());
                    rightVLine.setBottom(roi.getBottom());

                    roiVLines.add(rightVLine);
                }

                if (Math.abs(rightVLine.getHeight() - roi.getHeight()) > 10 && config != null && !config.isLiushui()) {
                    rightVLine.setTop(roi.getTop());
                    rightVLine.setBottom(roi.getBottom());
                }
            }

            //找出最小的table表的横向线间距
            float minMaxVSpan = 9999f;
            for (int i = 0; i < roiVLines.size() - 1; i++) {
                float span = Math.abs(roiVLines.get(i).getLeft() - roiVLines.get(i + 1).getLeft());
                if (span > 10f && span < minMaxVSpan) {
                    minMaxVSpan = span;
                }
            }

            //扫描第一行和第二行，必须保证最上面第一行为真正的表头
            if (roiHLines.size() > 2) {
                // Widens the first horizontal line to the second line's ends when it falls more
                // than 8 short. Example: first right 400 and second right 420 sets the first to
                // 420. This runs only with more than two lines.
                if (roiHLines.get(0).getRight() < roiHLines.get(1).getRight() - 8) {
                    roiHLines.get(0).setRight(roiHLines.get(1).getRight());
                }

                if (roiHLines.get(0).getLeft() > roiHLines.get(1).getLeft() + 8) {
                    roiHLines.get(0).setLeft(roiHLines.get(1).getLeft());
                }
            }

        }


        // Snaps line ends to each other and to the text bounds, then trims. It reads and also
        // changes minimal.
        expandLinesAndClip(roiHLines, roiVLines, minimal);

        return new Pair<>(roiHLines, roiVLines);

    }


    /**
     * @param page           PDF page
     * @param roi            rectangle to extract
     * @param roiLinePair    line segments
     * @param specialLiushui
     * @return extraction information
     * @throws IOException
     */
    public static List<ExcelCell> extract(Page page, Rectangle roi,
                                          Pair<List<Ruling>, List<Ruling>> roiLinePair,
                                          ExtractConfig config,
                                          CommonExtractor.SpecialLiushui specialLiushui) throws IOException {

        // Skipped cells include those covering at least 70% of the region in both directions and
        // those thinner than the region's smallest character. Surviving cells take text from the
        // whole page. As a side effect, roi is reset to the union of the kept cells.
        Page roiPage = page.getArea(roi);

        log.info("pageNum is " + page.getPageNumber());

        //Find the line segments on this page
        if (null == roiLinePair) {
            // extractHVLines returns null in many cases, and that case yields an empty list here
            // instead of a failure.
            return Collections.emptyList();
        }
        List<Ruling> roiHLines = roiLinePair.getLeft();
        List<Ruling> roiVLines = roiLinePair.getRight();

        //Find cells;
        List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(roiHLines, roiVLines);


        List<HexRectangle> rectangles = new ArrayList<>();
        float percent = 0.7f;  // ignore cell too large
        //Take out all the texts on the page
        List<TextElement> originTextElement = PDPageUtil.getOriginTextElement(page, 1f);

        // config is dereferenced here without a null check, so callers of this method must pass
        // one.
        if (config.isLiushui()) {
            //把表格里面的大字去掉，不然会影响判断
            LiuShuiUtil.washBigWord(originTextElement, 1.5);

            LiuShuiUtil.special_remove(originTextElement, specialLiushui);
        }


        for (Cell cell : cells) {
            // Example: a 500 wide by 300 tall region skips cells at least 350 wide and 210 tall,
            // such as a frame around the whole table.
            if (cell.getHeight() >= roiPage.getHeight() * percent
                    && cell.getWidth() >= roiPage.getWidth() * percent) {
                continue;
            }

            // A cell no taller or wider than the smallest character cannot hold a glyph.
            if (cell.getHeight() <= roiPage.getMinCharHeight() || cell.getWidth() <= roiPage.getMinCharWidth()) {
                continue;
            }


            // tabula's Rectangle takes top, left, width, height. The cell grows by 1 on each side
            // so that glyphs touching a border still overlap it by half. Example: top 100, left
            // 50, 20 by 10 becomes top 99, left 49, 22 by 12.
            Rectangle actual = new Rectangle(cell.getTop() - 1, cell.getLeft() - 1, (float) cell.getWidth() + 2, (float) cell.getHeight() + 2);

            HexRectangle hexRectangle = new HexRectangle(cell);
            // Use all of the strings that fall within this cell
            List<TextElement> textElements = getRoiTextElements(actual, originTextElement);

            // getRoiTextElements has removed these elements from originTextElement, so a glyph
            // overlapping two cells goes to whichever comes first in the cells list.
            hexRectangle.setTextElementList(textElements);


            if (textElements.isEmpty()) {
                hexRectangle.setText("");
            } else {

                //第一种比较简单，直接先计算出整个cell的TextElement
                hexRectangle.setText(
                        TextChunkUtil.getText(new TextChunk(textElements), true, "\r\n"));
            }

            rectangles.add(hexRectangle);


        }//end for


        // In order to reduce the double traversal operation of extracting the SheetContent object,
        // the ExcelCell object is directly assigned here
        for (int i = 0; i < rectangles.size(); i++) {
            // The index is the cell's position among the kept rectangles, not among all cells
            // found.
            rectangles.get(i).setIndex(i);
        }

        //Extract SheetContent
        List<ExcelCell> excelCells = new ArrayList<>(rectangles.size());
        // Edges are truncated to int before being collected, so 100.2 and 100.9 count as one grid
        // line, while 99.9 and 100.1 become 99 and 100 and count as two.
        Set<Integer> xSet = new HashSet<>();
        Set<Integer> ySet = new HashSet<>();
        for (HexRectangle rectangle : rectangles) {
            float left = rectangle.getLeft();
            float right = rectangle.getRight();
            float top = rectangle.getTop();
            float bottom = rectangle.getBottom();
            xSet.add((int) left);
            xSet.add((int) right);
            ySet.add((int) top);
            ySet.add((int) bottom);
        }


        // Once sorted, a coordinate's position in the list is its grid line number.
        ArrayList<Integer> xList = new ArrayList<>(xSet);
        xList.sort(Integer::compareTo);
        ArrayList<Integer> yList = new ArrayList<>(ySet);
        yList.sort(Integer::compareTo);

        for (HexRectangle rectangle : rectangles) {
            float rectLeft = rectangle.getLeft();
            float rectRight = rectangle.getRight();
            float rectTop = rectangle.getTop();
            float rectBottom = rectangle.getBottom();

            // Spans come from the grid line numbers of opposite edges. Example: xList [50, 100,
            // 150, 200] and a cell from 50 to 150 give start 0, end 2 and colSize 2.
            int colEndV = xList.indexOf((int) rectRight);
            int colStartV = xList.indexOf((int) rectLeft);
            int colSize = colEndV - colStartV;

            int rowEndV = yList.indexOf((int) rectBottom);
            int rowStartV = yList.indexOf((int) rectTop);
            int rowSize = rowEndV - rowStartV;

            rectangle.setColSize(colSize);
            rectangle.setRowSize(rowSize);

            ExcelCell excelCell = new ExcelCell();

            List<TextElement> elements = rectangle.getTextElementList();

            String content;
            //第一个条件是判断所有的内容为空的，第二条件是判断单元格的内容只有一个空格的
            if (elements.isEmpty() || (elements.size() == 1 && elements.get(0).getText().equals(" "))) {
                content = "";
                excelCell.setContent(StringUtil.normalize(content));

                // An empty cell still gets a TextChunk that carries only the cell's geometry, so
                // downstream code sees a position for it.
                excelCell.setTextChunk(new TextChunk(rectangle.getTop(), rectangle.getLeft(), (float) rectangle.getWidth(), (float) rectangle.getHeight()));

            } else {

                TextChunk textChunk = new TextChunk(elements);

                //把更改后的矩形赋予给 textChunk
                textChunk.setRect(rectangle);

                // The text is read after the chunk has taken the cell's rectangle, so its bounds
                // are the cell's and not the glyphs'.
                content = TextChunkUtil.getText(textChunk, true, "\r\n");
                excelCell.setTextChunk(textChunk);
            }

            excelCell.setContent(StringUtil.normalize(content));

            // The end point is inclusive: end grid line minus one. The cell from the example above
            // spans columns 0 to 1.
            Location location = new Location();
            Point sp = new Point(rowStartV, colStartV);
            Point ep = new Point(rowEndV - 1, colEndV - 1);
            location.setStart(sp);
            location.setEnd(ep);
            excelCell.setLocation(location);
            excelCell.setRectangle(rectangle);
            excelCells.add(excelCell);
        }

        //if cells Exist, change roi to the boundary
        if (rectangles.size() != 0) {
            // Changes the caller's roi object in place to the bounding box of all kept cells.
            roi.setRect(technology.tabula.Utils.bounds(rectangles));
        }
        return excelCells;
    }

    /**
     * @param page           PDF page
     * @param roi            roi rectangle to extract
     * @param roiLinePair    line segments
     * @return extraction information
     * @throws IOException
     */
    public static List<ExcelCell> forceExtract(Page page, Rectangle roi,
                                          Pair<List<Ruling>, List<Ruling>> roiLinePair,
                                          String generalOcrUrl) throws IOException {

        // Unlike extract, there is no null check on the pair, no cell-size filter and no cell
        // padding. The two lists are changed in place by adding border lines.
        List<Ruling> roiHLines = roiLinePair.getLeft();
        List<Ruling> roiVLines = roiLinePair.getRight();

        // Makes sure the outer cells reach the roi edges, even when the detected lines stop short
        // or no lines were found.
        forceAddBorderLine(roi, roiHLines, roiVLines);

        List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(roiHLines, roiVLines);


        List<HexRectangle> rectangles = new ArrayList<>();

        PDPage pdPage = page.getPDPage();
        //Take out all the texts on the page
        List<TextElement> originTextElement = PDPageUtil.getOriginTextElement(page, 1f);

        // At scale 2 the page is rendered at 144 dpi, so one PDF point maps to two pixels.
        int scale = 2;
        // OCR runs only when the page has no text elements at all; otherwise OCR is never called.
        if (originTextElement.isEmpty()) {
            //when there are no TextElement(text), generalOcr instead.
            BufferedImage image = technology.tabula.Utils.pageConvertToImage(pdPage, 72*scale, ImageType.RGB);


            // The roi's offset in pixels, used to crop the render and later to map OCR boxes back
            // to page space.
            float leftOffset = roi.getLeft() * scale;
            float topOffSet = roi.getTop() * scale;
            BufferedImage piece = ImageUtil.extractPieceOfImage(image, leftOffset, topOffSet, roi.getWidth() * scale, roi.getHeight() * scale);
            String base64 = ImageUtil.imageToBase64(piece);
            // OCR coordinates come back relative to the cropped piece, in pixels.
            Pair<List<TextChunk>, List<TextElement>> pair = ocrToGetTextChunksAndTextElements(generalOcrUrl, base64);
            List<TextElement> right = pair.getRight();

            for (TextElement textElement : right) {
                // Maps back to PDF points: add the crop offset, then divide by the scale. Example:
                // roi left 100 gives leftOffset 200, and an OCR x of 30 becomes (30 + 200) / 2 =
                // 115.
                textElement.setRect((textElement.getLeft() + leftOffset) / scale,
                        (textElement.getTop() + topOffSet) / scale,
                        textElement.getWidth() / scale,
                        textElement.getHeight() / scale);
                originTextElement.add(textElement);
            }
        }


        for (Cell cell : cells) {

            // No padding here, in contrast to extract, so a glyph needs half its area inside the
            // exact cell.
            Rectangle actual = new Rectangle(cell.getTop(), cell.getLeft(), (float) cell.getWidth(), (float) cell.getHeight());

            HexRectangle hexRectangle = new HexRectangle(cell);
            List<TextElement> textElements = getRoiTextElements(actual, originTextElement);

            hexRectangle.setTextElementList(textElements);


            if (textElements.isEmpty()) {
                hexRectangle.setText("");
            } else {

                hexRectangle.setText(
                        TextChunkUtil.getText(new TextChunk(textElements), true, "\r\n"));
            }

            rectangles.add(hexRectangle);

        }//end for

        // getExcelCells compares exact float edges when it builds the grid.
        return getExcelCells(rectangles);
    }

    /**
     * Each OCR item becomes one TextChunk of its words, and the flat element list collects all
     * words in item order. The word at index i is paired with coords[i], so coords must be at
     * least as long as words. Items whose words all get dropped produce no chunk. Coordinates
     * remain in the pixels of the image sent to OCR.
     */
    public static Pair<List<TextChunk>, List<TextElement>> ocrToGetTextChunksAndTextElements(String generalOcrUrl, String base64) throws IOException {
        GeneralOcrModel generalOcrModel = YoutuApi.doOcrByBase64(generalOcrUrl, base64, GeneralOcrModel.class);
        List<ItemsItem> items = generalOcrModel.getItems();

        List<TextChunk> textChunks = new ArrayList<>();
        List<TextElement> allTextElements = new ArrayList<>();

        for (ItemsItem item : items) {
            List<TextElement> textElements = new ArrayList<>();

            List<WordsItem> words = item.getWords();
            List<CoordsItem> coords = item.getCoords();

            for (int i = 0; i < words.size(); i++) {

                WordsItem wordsItem = words.get(i);
                String character = wordsItem.getCharacter();

                CoordsItem coordsItem = coords.get(i);
                int x = coordsItem.getX();
                int y = coordsItem.getY();
                int width = coordsItem.getWidth();
                // Words with a negative width are skipped, and so is their coordinate.
                if(width<0){
                    continue;
                }
                int height = coordsItem.getHeight();

                // The fields are packed in this order for Extractor.getTextElementsFromObj. A null
                // result from it drops the word.
                Object [] objects = new Object[]{character, x, y, width, height};
                TextElement textElement = Extractor.getTextElementsFromObj(objects);
                if (null != textElement) {
                    textElements.add(textElement);
                }
            }

            if(textElements.isEmpty()){
                continue;
            }

            allTextElements.addAll(textElements);

            TextChunk textChunk = new TextChunk(textElements);
            textChunks.add(textChunk);
        }


        return new Pair<>(textChunks, allTextElements);
    }

    /**
     * Checks only the first and last entries, so each list must be sorted by position. Border
     * lines run from roi corner to roi corner. An empty list gets both borders. Example: roi top
     * 100 and first line top 101 differ by less than 2.5, so no line is added; a first line at 104
     * gets a new top line at 100.
     */
    private static void forceAddBorderLine(Rectangle roi, List<Ruling> roiHLines, List<Ruling> roiVLines) {
        float threshold = 2.5f;
        if (roiHLines.isEmpty()) {
            roiHLines.add(0, new Ruling(new Point2D.Float(roi.getLeft(), roi.getTop()),
                    new Point2D.Float(roi.getRight(), roi.getTop())));
            roiHLines.add(new Ruling(new Point2D.Float(roi.getLeft(), roi.getBottom()),
                    new Point2D.Float(roi.getRight(), roi.getBottom())));
        } else {
            Ruling first = roiHLines.get(0);
            if (Math.abs(first.getTop() - roi.getTop()) >= threshold) {
                roiHLines.add(0, new Ruling(new Point2D.Float(roi.getLeft(), roi.getTop()),
                        new Point2D.Float(roi.getRight(), roi.getTop())));
            }

            Ruling last = roiHLines.get(roiHLines.size() - 1);
            if (Math.abs(last.getBottom() - roi.getBottom()) >= threshold) {
                roiHLines.add(new Ruling(new Point2D.Float(roi.getLeft(), roi.getBottom()),
                        new Point2D.Float(roi.getRight(), roi.getBottom())));
            }
        }

        // The same rule for the left and right borders, using the first line's left and the last
        // line's right.
        if (roiVLines.isEmpty()) {
            roiVLines.add(0, new Ruling(new Point2D.Float(roi.getLeft(), roi.getTop()),
                    new Point2D.Float(roi.getLeft(), roi.getBottom())));
            roiVLines.add(new Ruling(new Point2D.Float(roi.getRight(), roi.getTop()),
                    new Point2D.Float(roi.getRight(), roi.getBottom())));
        } else {
            Ruling first = roiVLines.get(0);
            if (Math.abs(first.getLeft() - roi.getLeft()) >= threshold) {
                roiVLines.add(0, new Ruling(new Point2D.Float(roi.getLeft(), roi.getTop()),
                        new Point2D.Float(roi.getLeft(), roi.getBottom())));
            }

            Ruling last = roiVLines.get(roiVLines.size() - 1);
            if (Math.abs(last.getRight() - roi.getRight()) >= threshold) {
                roiVLines.add(new Ruling(new Point2D.Float(roi.getRight(), roi.getTop()),
                        new Point2D.Float(roi.getRight(), roi.getBottom())));
            }
        }
    }


    /**
     * An element belongs to the cell when at least half of it overlaps the cell both vertically
     * and horizontally. Matched elements are removed from originTextElement, so the caller's list
     * shrinks as cells are processed.
     */
    private static List<TextElement> getRoiTextElements(Rectangle actual, List<TextElement> originTextElement) {
        List<TextElement> textElements = new ArrayList<>();
        boolean modified = false;
        for (int i = 0; i < originTextElement.size(); i++) {
            TextElement textElement = originTextElement.get(i);
            //垂直和水平方向的重叠比例都需大于等于50%
            if (!(TextElementUtil.verticalTextOverlapRatio(actual, textElement) >= 0.5) ||
                    !(TextElementUtil.horizontalTextOverlapRatio(actual, textElement) >= 0.5)) {
                continue;
            }

            //与上一个文字的间距过大时
            if (textElements.size() > 0 && !modified) {
                TextElement element = textElements.get(textElements.size() - 1);
                if (textElement.getLeft() - element.getRight() > textElement.getWidth() * 5) {
                    if (actual.getRight() <= element.getRight() && actual.getRight() >= element.getLeft()) {// if in the range
                        Rectangle newRect = new Rectangle();
                        newRect.setRight(actual.getRight());
                        newRect.setBottom(actual.getBottom());
                        newRect.setLeft(actual.getLeft());
                        newRect.setTop(actual.getTop());
                        modified = true;

                        newRect.setRight(actual.getRight() - 2f);

                        if (TextElementUtil.horizontalTextOverlapRatio(actual, textElement) < 0.5) {
                            i--;
                            continue;
                        }
                    }
                }
            }
            textElements.add(textElement);
            //Extraction from the big TextElements set
            originTextElement.remove(textElement);

            // The matched element has just been removed, so the next element now sits at index i;
            // stepping back makes the loop visit it.
            i--;

        }//end for

        return textElements;
    }

    /**
     * textChunkUsedFlags runs parallel to textChunks. A chunk taken by one cell is flagged and
     * skipped for all later cells, so cell order decides which cell gets a shared chunk.
     */
    private static List<TextChunk> getRoiTextChunks(Rectangle actual, List<TextChunk> textChunks, boolean[] textChunkUsedFlags) {
        List<TextChunk> results = new ArrayList<>();

        for (int i = 0; i < textChunks.size(); i++) {
            boolean flag = textChunkUsedFlags[i];
            if (flag) {
                continue;
            }
            TextChunk textChunk = textChunks.get(i);

            Rectangle2D bounds2D = textChunk.getBounds2D();
            if (actual.contains(bounds2D) || intersects(actual, bounds2D)) {
                textChunkUsedFlags[i] = true;
                results.add(textChunk);
            }
        }//end for

        return results;
    }

    /**
     * Beyond a plain intersection, the horizontal overlap must be at least 20% of the narrower
     * width and the vertical overlap ratio at least 0.5. Example: cell width 100, chunk width 40
     * and a 10-wide overlap give 10 / 40 = 0.25, which passes.
     */
    private static boolean intersects(Rectangle actual, Rectangle2D bounds2D) {
        if (!actual.intersects(bounds2D)) {
            return false;
        }

        //Line seg 2 and the intersection ratio of the left and right sides of the Seg 1
        float delta = (float) Math.min(actual.getWidth(), bounds2D.getWidth());

        // Converts the Rectangle2D, whose x and y are left and top, into tabula's Rectangle so its
        // overlap methods can be used.
        Rectangle rectangle = new Rectangle((float) bounds2D.getY(),
                (float) bounds2D.getX(), (float) bounds2D.getWidth(), (float) bounds2D.getHeight());
        return (actual.horizontalOverlap(rectangle) / delta) >= 0.2 && actual.verticalOverlapRatio(rectangle) >= 0.5;
    }

    //合并一平线上的横线
    public static void cleanHLines2(List<Ruling> roiHLines) {
        //找到不平的线，合并，取平均
        List<Integer> needFix = new LinkedList<>();

        // Requires the list sorted by top. Neighbours whose tops differ by less than 4 are
        // chained, and each chain is flattened to its mean top. Chaining can span more than 4:
        // tops 100, 103, 106 all join. Example: 100, 102, 103.5, 120 set the first three to about
        // 101.83 and leave 120.
        for (int i = 0; i < roiHLines.size() - 1; i++) {
            Ruling last = roiHLines.get(i);
            Ruling current = roiHLines.get(i + 1);

            float topDiff = Math.abs(last.getTop() - current.getTop());
            // When the lines do not overlap side by side, lie more than 5 apart and the tops
            // differ by more than 2, the pair gets a difference of 9. That is above the merge
            // threshold of 4, so separate segments on nearby rows are not averaged together.
            if (current.getRight() < last.getLeft() || current.getLeft() > last.getRight()) {
                if (topDiff > 2) {
                    if (current.getLeft() > last.getLeft() && current.getLeft() - last.getRight() > 5) {
                        topDiff = 9f;
                    } else if (last.getLeft() > current.getLeft() && last.getLeft() - current.getRight() > 5) {
                        topDiff = 9f;
                    }
                }
            }

            if (topDiff < 4) {
                if (!needFix.contains(i)) {
                    needFix.add(i);
                }
                needFix.add(i + 1);
            } else {
                //需要修复被扫描出错的那个横线(因为缩放比例原因，有的时候横线太近，层叠在一起了，给归为一条线了)
                float tmp = 0f;
                for (int k : needFix) {
                    tmp += roiHLines.get(k).getTop();
                }
                // Every line in the chain gets the same mean, so the exact-key grouping below puts
                // them together.
                tmp = tmp / needFix.size();
                for (int k : needFix) {
                    roiHLines.get(k).setTop(tmp);
                    roiHLines.get(k).setBottom(tmp);
                }
                needFix.clear();
            }
        }

        //避免最后的数字也是平着的，这里重复一下
        if (needFix.size() > 0) {
            // A chain that reaches the last line never meets the else branch in the loop, so it is
            // averaged here.
            float tmp = 0f;
            for (int k : needFix) {
                tmp += roiHLines.get(k).getTop();
            }
            tmp = tmp / needFix.size();
            for (int k : needFix) {
                roiHLines.get(k).setTop(tmp);
                roiHLines.get(k).setBottom(tmp);
            }
        }

        //开始横向合并平线上的线段
        Map<Float, List<Ruling>> groupLines = roiHLines.stream().collect(Collectors.groupingBy(Ruling::getTop));
        // Grouping uses exact float equality of top, so only lines that were averaged together, or
        // already equal, share a group.
        for (Map.Entry<Float, List<Ruling>> entry : groupLines.entrySet()) {
            List<Ruling> tmpLines = entry.getValue();
            tmpLines.sort(Comparator.comparing(Ruling::getLeft));//从小到大排序

            for (int i = 0; i < tmpLines.size(); i++) {
                for (int j = i + 1; j < tmpLines.size(); j++) {
                    float curLeft = tmpLines.get(j).getLeft();
                    float curRight = tmpLines.get(j).getRight();
                    float left = tmpLines.get(i).getLeft();
                    float right = tmpLines.get(i).getRight();

                    // Segments that touch or overlap merge into their union; the later segment is
                    // removed and the scan restarts from the first pair. Example: [10, 50], [40,
                    // 90], [95, 120] merge into [10, 90] and [95, 120].
                    if (
                            (curLeft >= left && curLeft <= right) ||
                                    (curRight >= left && curRight <= right) ||
                                    ((curLeft < left && curRight > right))) { //有叠加部分，合并即可
                        float min = Math.min(left, curLeft);
                        float max = Math.max(right, curRight);

                        tmpLines.get(i).setLeft(min);
                        tmpLines.get(i).setRight(max);

                        tmpLines.remove(j);

                        //叠加了就重新从头再循环一下
                        i = 0;
                        j = 0;
                    }
                }
            }


        }

        // The lists inside the map hold the merged segments, so the rebuilt list follows map order
        // and not position.
        roiHLines.clear();
        for (Map.Entry<Float, List<Ruling>> entry : groupLines.entrySet()) {
            List<Ruling> value = entry.getValue();


            roiHLines.addAll(value);
        }

    }

    //去掉过短的竖线和合并一平线上的竖线
    public static void cleanVLines2(List<Ruling> roiVLines) {
        //找到不平的线，合并，取平均
        List<Integer> needFix = new LinkedList<>();
        // The same averaging as cleanHLines2, applied to left positions with a threshold of 5,
        // followed by merging along the vertical and removal of short lines. Example: lefts 200,
        // 203 and 260 set the first two to 201.5.
        for (int i = 0; i < roiVLines.size() - 1; i++) {
            Ruling last = roiVLines.get(i);
            Ruling current = roiVLines.get(i + 1);

            float leftDiff = Math.abs(last.getLeft() - current.getLeft());

            if (leftDiff < 5) {
                if (!needFix.contains(i)) {
                    needFix.add(i);
                }
                needFix.add(i + 1);
            } else {
                //需要修复被扫描出错的那个竖线(因为缩放比例原因，有的时候竖线太近，层叠在一起了，给归为一条线了)
                float tmp = 0f;
                for (int k : needFix) {
                    tmp += roiVLines.get(k).getLeft();
                }
                tmp = tmp / needFix.size();
                for (int k : needFix) {
                    roiVLines.get(k).setLeft(tmp);
                    roiVLines.get(k).setRight(tmp);
                }
                needFix.clear();
            }
        }

        //避免最后的数字也是竖着的，这里重复一下
        if (needFix.size() > 0) {
            // A run that reaches the last line is averaged here because the loop's else branch
            // never saw it.
            float tmp = 0f;
            for (int k : needFix) {
                tmp += roiVLines.get(k).getLeft();
            }
            tmp = tmp / needFix.size();
            for (int k : needFix) {
                roiVLines.get(k).setLeft(tmp);
                roiVLines.get(k).setRight(tmp);
            }
        }

        //开始纵向合并同一竖线上的线段
        Map<Float, List<Ruling>> groupLines = roiVLines.stream().collect(Collectors.groupingBy(Ruling::getLeft));
        for (Map.Entry<Float, List<Ruling>> entry : groupLines.entrySet()) {
            List<Ruling> tmpLines = entry.getValue();
            tmpLines.sort(Comparator.comparing(Ruling::getTop));//从小到大排序

            for (int i = 0; i < tmpLines.size(); i++) {
                for (int j = i + 1; j < tmpLines.size(); j++) {
                    // In this loop the variables named left and right hold the top and bottom, the
                    // vertical extent of each segment.
                    float curLeft = tmpLines.get(j).getTop();
                    float curRight = tmpLines.get(j).getBottom();
                    float left = tmpLines.get(i).getTop();
                    float right = tmpLines.get(i).getBottom();

                    if (
                            (curLeft >= left && curLeft <= right) ||
                                    (curRight >= left && curRight <= right) ||
                                    ((curLeft < left && curRight > right))) { //有叠加部分，合并即可
                        float min = Math.min(left, curLeft);
                        float max = Math.max(right, curRight);

                        tmpLines.get(i).setTop(min);
                        tmpLines.get(i).setBottom(max);

                        tmpLines.remove(j);

                        //叠加了就重新从头再循环一下
                        i = 0;
                        j = 0;
                    }
                }
            }
        }

        roiVLines.clear();

        for (Map.Entry<Float, List<Ruling>> entry : groupLines.entrySet()) {
            List<Ruling> value = entry.getValue();
            roiVLines.addAll(value);
        }

        // The height filter runs after merging, so short pieces joined into a longer line are kept
        // and only lines under 7 tall are dropped.
        for (int i = 0; i < roiVLines.size(); i++) {
            if (roiVLines.get(i).getHeight() < 7) {
                roiVLines.remove(i);
                i--;
            }
        }

    }

    /**
     * Expects both lists non-empty, horizontal lines sorted by top and vertical lines by left. It
     * pulls the outer lines onto the text bounds in bounds, or pulls bounds onto the outer lines,
     * then snaps line ends to the outer extremes and to the nearest crossing lines. Finally it
     * drops short segments and joins close collinear ones. Both lists and bounds are changed in
     * place.
     */
    private static void expandLinesAndClip(List<Ruling> roiHLines, List<Ruling> roiVLines, Rectangle bounds) {

        float HThreshold = 0.5f;
        float VThreshold = 0.5f;

        //Note that this is magic number
        float minHLineSpan = 999f;
        // minHLineSpan is the smallest top difference between the first vertical line and each
        // later one, and minVlineSpan is the smallest left difference between the first horizontal
        // line and each later one. Each stays 999 with a single line. Example: vertical tops 100,
        // 130, 160 give 30, a snapping tolerance of 15.
        float minVlineSpan = 999f;

        Ruling lastLine = null;
        for (Ruling roiVLine : roiVLines) {
            if (lastLine == null) {
                lastLine = roiVLine;
            } else {
                float lineSpan = Math.abs(roiVLine.getTop() - lastLine.getTop());
                if (lineSpan < minHLineSpan) {
                    minHLineSpan = lineSpan;
                }
            }
        }

        lastLine = null;
        for (Ruling roiHline : roiHLines) {
            if (lastLine == null) {
                lastLine = roiHline;
            } else {
                float lineSpan = Math.abs(roiHline.getLeft() - lastLine.getLeft());
                if (lineSpan < minVlineSpan) {
                    minVlineSpan = lineSpan;
                }
            }
        }


        // When the text starts above the first line, the grid top becomes the text top, and the
        // line moves up too if the gap is under 5. Example: line at 102 and text at 99 moves the
        // line to 99. Otherwise bounds shrinks to the line.
        float minTop = roiHLines.get(0).getTop();
        if (bounds.getTop() < minTop) {
            minTop = bounds.getTop();
            if (roiHLines.get(0).getTop() - minTop < 5) {
                roiHLines.get(0).setTop(minTop);
                roiHLines.get(0).setBottom(minTop);
            }
        } else {
            bounds.setTop(minTop);
        }

        float maxBottom = roiHLines.get(roiHLines.size() - 1).getBottom();
        if (bounds.getBottom() > maxBottom && Math.abs(bounds.getBottom() - maxBottom) < minHLineSpan * HThreshold) {
            maxBottom = bounds.getBottom();
            roiHLines.get(roiHLines.size() - 1).setBottom(maxBottom);
            roiHLines.get(roiHLines.size() - 1).setTop(maxBottom);
        } else {
            bounds.setBottom(maxBottom);
        }

        // Vertical line ends within the tolerance of the grid top or bottom are snapped exactly
        // onto it, so intersections with the outer horizontal lines are found.
        for (Ruling roiVLine : roiVLines) {
            if (roiVLine.getTop() - minTop != 0f && Math.abs(roiVLine.getTop() - minTop) < minHLineSpan * HThreshold) {
                roiVLine.setTop(minTop);
            }

            if (roiVLine.getBottom() - maxBottom != 0f && Math.abs(roiVLine.getBottom() - maxBottom) < minHLineSpan * HThreshold) {
                roiVLine.setBottom(maxBottom);
            }
        }


        // The same rule on the left: the first vertical line moves to the text edge only when it
        // is within 5.
        float minVLeft = roiVLines.get(0).getLeft();

        if (minVLeft > bounds.getLeft()) {
            minVLeft = bounds.getLeft();
            if (roiVLines.get(0).getLeft() - minVLeft < 5) {
                roiVLines.get(0).setLeft(minVLeft);
                roiVLines.get(0).setRight(minVLeft);
            }
        } else {
            bounds.setLeft(minVLeft);
        }

        // On the right there is no distance limit: when the text reaches past the last vertical
        // line, that line is moved to the text edge.
        float maxRight = roiVLines.get(roiVLines.size() - 1).getRight();
        if (maxRight < bounds.getRight()) {
            maxRight = bounds.getRight();

            roiVLines.get(roiVLines.size() - 1).setRight(maxRight);
            roiVLines.get(roiVLines.size() - 1).setLeft(maxRight);

        } else {
            bounds.setRight(maxRight);
        }


        // Horizontal line ends within half of minVlineSpan of the outer vertical lines are snapped
        // onto them.
        for (Ruling roiHline : roiHLines) {
            if (minVLeft - roiHline.getLeft() != 0f && Math.abs(roiHline.getLeft() - minVLeft) < minVlineSpan * VThreshold) {
                roiHline.setLeft(minVLeft);
            }

            if (maxRight - roiHline.getRight() != 0f && Math.abs(roiHline.getRight() - maxRight) < minVlineSpan * VThreshold) {
                roiHline.setRight(maxRight);
            }
        }


        //进行截段
        for (Ruling roiHline : roiHLines) {

            // A left end within 4 of a vertical line, excluding the last one, snaps to it. A right
            // end falling between two neighbouring vertical lines rounds to the nearer one.
            // Example: lines at 50, 150, 250; right 210 becomes 250 because 60 is over half of
            // 100, and right 190 becomes 150.
            float right = roiHline.getRight();
            float left = roiHline.getLeft();


            for (int i = 0; i < roiVLines.size() - 1; i++) {
                float last = roiVLines.get(i).getLeft();

                if (Math.abs(last - left) < 4) {
                    roiHline.setLeft(last);
                    break;
                }
            }


            for (int i = 0; i < roiVLines.size() - 1; i++) {
                float last = roiVLines.get(i).getLeft();
                if (right < last) {
                    break;
                }

                float current = roiVLines.get(i + 1).getLeft();

                if (right > last && right < current) {
                    if (right - last > (current - last) * 0.5) {
                        roiHline.setRight(current);
                        break;
                    } else {
                        roiHline.setRight(last);
                        break;
                    }

                }
            }
        }

        // Vertical line ends round to the nearer horizontal line in the same way. Example:
        // horizontal lines at 100 and 130 and a top of 118 give 18, over half of 30, so the top
        // becomes 130. The loop ends once the bottom has been placed.
        for (Ruling roiVline : roiVLines) {
            float bottom = roiVline.getBottom();
            float top = roiVline.getTop();

            for (int i = 0; i < roiHLines.size() - 1; i++) {
                float last = roiHLines.get(i).getTop();
                if (bottom < last) {
                    break;
                }
                float current = roiHLines.get(i + 1).getTop();
                if (last < top && current > top) {
                    if (top - last > (current - last) * 0.5) {
                        roiVline.setTop(current);
                    } else {
                        roiVline.setTop(last);
                    }

                }

                if (bottom > last && bottom < current) {
                    if (bottom - last > (current - last) * 0.5) {
                        roiVline.setBottom(current);
                        break;
                    } else {
                        roiVline.setBottom(last);
                        break;
                    }

                }
            }
        }


        //去掉短的横线
        for (int i = 0; i < roiHLines.size(); i++) {
            // Lines under 10 wide left over after clipping cannot bound a cell. The index steps
            // back after each removal so the next line is not skipped.
            if (roiHLines.get(i).getWidth() < 10) {
                roiHLines.remove(i);
                i--;
            }
        }

        for (int i = 0; i < roiVLines.size(); i++) {
            // Vertical lines under 7 tall are dropped, matching the threshold in cleanVLines2.
            if (roiVLines.get(i).getHeight() < 7) {
                roiVLines.remove(i);
                i--;
            }
        }


        //去掉边框间距较小的
        for (int i = 0; i < roiHLines.size() - 1; i++) {
            // Only neighbouring entries in the list with exactly equal tops are compared; ends
            // within 5 join them into one line. Example: [10, 100] and [103, 200] become [10,
            // 200]. Stepping back rechecks the merged line against its new neighbour.
            Ruling currnet = roiHLines.get(i);
            Ruling next = roiHLines.get(i + 1);
            if (currnet.getTop() == next.getTop()) {
                if (Math.abs(currnet.getLeft() - next.getRight()) < 5 || Math.abs(currnet.getRight() - next.getLeft()) < 5) {
                    currnet.setLeft(Math.min(currnet.getLeft(), next.getLeft()));
                    currnet.setRight(Math.max(currnet.getRight(), next.getRight()));

                    roiHLines.remove(i + 1);
                    i--;
                }
            }
        }

        // The same joining for vertical lines with an equal left whose ends lie within 5 of each
        // other.
        for (int i = 0; i < roiVLines.size() - 1; i++) {
            Ruling currnet = roiVLines.get(i);
            Ruling next = roiVLines.get(i + 1);
            if (currnet.getLeft() == next.getLeft()) {
                if (Math.abs(currnet.getTop() - next.getBottom()) < 5 || Math.abs(currnet.getBottom() - next.getTop()) < 5) {
                    currnet.setTop(Math.min(currnet.getTop(), next.getTop()));
                    currnet.setBottom(Math.max(currnet.getBottom(), next.getBottom()));

                    roiVLines.remove(i + 1);
                    i--;
                }
            }
        }


    }

    @SuppressWarnings("unused")
    private static void debugImage(Page page, List<Ruling> hLines, List<Ruling> vLines, Rectangle bounds) throws IOException {
        PDPage pdPage = page.getPDPage();
        BufferedImage image = technology.tabula.Utils.pageConvertToImage(pdPage, 72 * 2, ImageType.RGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        int scale = 2;
        g.setColor(Color.RED);
        for (Ruling roiVLine : hLines) {
            g.drawLine((int) roiVLine.getX1() * scale, (int) roiVLine.getY1() * scale, (int) roiVLine.getX2() * scale, (int) roiVLine.getY2() * scale);
        }

        for (Ruling roiVLine : vLines) {
            g.drawLine((int) roiVLine.getX1() * scale, (int) roiVLine.getY1() * scale, (int) roiVLine.getX2() * scale, (int) roiVLine.getY2() * scale);
        }

        Map<Point2D, Ruling[]> intersections = Ruling.findIntersections(hLines, vLines);
        float CIRCLE_RADIUS = 5F;
        g.setColor(Color.GREEN);
        for (Point2D p : intersections.keySet()) {
            g.fill(new Ellipse2D.Float((float) (p.getX() * scale) - CIRCLE_RADIUS / 2, (float) (p.getY() * scale) - CIRCLE_RADIUS / 2, CIRCLE_RADIUS, CIRCLE_RADIUS));
        }


        g.setColor(Color.blue);
        g.drawRect((int) bounds.getLeft() * scale, (int) bounds.getTop() * scale, (int) bounds.getWidth() * scale, (int) bounds.getHeight() * scale);

        //Write the file image to save
        int i = 0;
        String fileName = String.format("D:\\img\\%s-%s.jpg", page.getPageNumber(), i);
        while (true) {
            File file = new File(fileName);
            if (!file.exists()) {
                ImageIO.write(image, "jpg", file);
                break;
            }
            fileName = String.format("D:\\img\\%s-%s.jpg", page.getPageNumber(), ++i);
        }
    }

    /**
     * @return extraction information
     * @throws IOException
     */
    public static List<ExcelCell> forceExtractByChunk(Rectangle roi,
                                               Pair<List<Ruling>, List<Ruling>> roiLinePair,
                                               List<TextChunk> textChunks,
                                               String generalOcrUrl) throws IOException {

        // Uses the chunks passed in rather than page text, and has no OCR step. Border lines are
        // added to the caller's lists in place.
        List<Ruling> roiHLines = roiLinePair.getLeft();
        List<Ruling> roiVLines = roiLinePair.getRight();

        forceAddBorderLine(roi, roiHLines, roiVLines);

        List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(roiHLines, roiVLines);


        List<HexRectangle> rectangles = new ArrayList<>();
        // One flag per chunk, shared by all cells, so a chunk goes only to the first cell that
        // contains or intersects it.
        boolean[] textChunkUsedFlags = new boolean[textChunks.size()];


        for (Cell cell : cells) {

            // Cells are not padded; matching relies on the contain-or-intersect test in
            // getRoiTextChunks.
            Rectangle actual = new Rectangle(cell.getTop(), cell.getLeft(), (float) cell.getWidth(), (float) cell.getHeight());

            HexRectangle hexRectangle = new HexRectangle(cell);
            // Use all of the strings that fall within this cell
            List<TextChunk> chunks = getRoiTextChunks(actual, textChunks, textChunkUsedFlags);
            if (chunks.isEmpty()) {
                hexRectangle.setText("");
                hexRectangle.setTextElementList(new ArrayList<>());
            }else {

                List<TextElement> textElements = new ArrayList<>();
                // Chunks whose vertical ranges overlap count as the same line and are ordered left
                // to right; the others are ordered top to bottom, giving reading order before
                // their elements are joined.
                chunks.stream().sorted((o1, o2) -> {
                    if (PositionUtil.isOverlap(o1.getTop(),o1.getBottom(),o2.getTop(),o2.getBottom())){
                        return Float.compare(o1.getLeft(),o2.getLeft());
                    }else {
                        return Float.compare(o1.getTop(),o2.getTop());
                    }
                }).forEach(textChunk -> {
                    List<TextElement> list = textChunk.getTextElements();
                    if (!list.isEmpty()) {
                        textElements.addAll(list);
                    }
                });

                // The cell text is built from the elements in the order the sort produced.
                hexRectangle.setText(TextChunkUtil.getText(new TextChunk(textElements), true, "\r\n"));
                hexRectangle.setTextElementList(textElements);
            }

            rectangles.add(hexRectangle);

        }//end for

        return getExcelCells(rectangles);
    }

    /**
     * Works like the grid step in extract, but with exact float edges instead of int truncation,
     * and empty cells get no TextChunk. Indices are assigned first, in list order.
     */
    private static List<ExcelCell> getExcelCells(List<HexRectangle> rectangles) {
        for (int i = 0; i < rectangles.size(); i++) {
            rectangles.get(i).setIndex(i);
        }

        //Extract ExcelCell
        List<ExcelCell> excelCells = new ArrayList<>(rectangles.size());
        // Edges must be equal as floats to share a grid line. Example: 100.0 and 100.0001 count as
        // two separate lines.
        Set<Float> xSet = new HashSet<>();
        Set<Float> ySet = new HashSet<>();
        for (HexRectangle rectangle : rectangles) {
            float left = rectangle.getLeft();
            float right = rectangle.getRight();
            float top = rectangle.getTop();
            float bottom = rectangle.getBottom();
            xSet.add(left);
            xSet.add(right);
            ySet.add(top);
            ySet.add(bottom);
        }


        ArrayList<Float> xList = new ArrayList<>(xSet);
        xList.sort(Float::compareTo);
        ArrayList<Float> yList = new ArrayList<>(ySet);
        yList.sort(Float::compareTo);

        for (HexRectangle rectangle : rectangles) {
            float rectLeft = rectangle.getLeft();
            float rectRight = rectangle.getRight();
            float rectTop = rectangle.getTop();
            float rectBottom = rectangle.getBottom();

            // indexOf finds the boxed Float by equals, which matches because each edge went into
            // the set from the same rectangle. Example: xList [10.0, 60.0, 110.0] and a cell from
            // 10.0 to 110.0 give colSize 2.
            int colEndV = xList.indexOf(rectRight);
            int colStartV = xList.indexOf(rectLeft);
            int colSize = colEndV - colStartV;

            int rowEndV = yList.indexOf(rectBottom);
            int rowStartV = yList.indexOf(rectTop);
            int rowSize = rowEndV - rowStartV;

            rectangle.setColSize(colSize);
            rectangle.setRowSize(rowSize);

            ExcelCell excelCell = new ExcelCell();

            List<TextElement> elements = rectangle.getTextElementList();

            String content;
            //判断内容是否为空
            if (elements.isEmpty()) {
                content = "";
                excelCell.setContent(StringUtil.normalize(content));

            } else {
                // The chunk takes the cell's rectangle, so the content and bounds downstream refer
                // to the cell and not to the glyphs.
                TextChunk textChunk = new TextChunk(elements);
                //把更改后的矩形赋予给 textChunk
                textChunk.setRect(rectangle);

                content = TextChunkUtil.getText(textChunk, true, "\r\n");
                excelCell.setTextChunk(textChunk);
            }

            excelCell.setContent(StringUtil.normalize(content));

            Location location = new Location();
            // The start point is (row, column) and the end point is inclusive, so a cell spanning
            // rows 2 to 3 ends at row 3 minus one, which is 2.
            Point sp = new Point(rowStartV, colStartV);
            Point ep = new Point(rowEndV - 1, colEndV - 1);
            location.setStart(sp);
            location.setEnd(ep);
            excelCell.setLocation(location);
            excelCell.setRectangle(rectangle);
            excelCells.add(excelCell);
        }
        return excelCells;
    }
}
