/*
 * Turns table regions on PDF pages into HexTable objects made of positioned cells. extractTables
 * groups the CoordSpec regions by page and reads each page's text through tabula. For each region
 * it either builds cells from drawn rulings via LatticeExtractor or, when no usable rulings are
 * found, rebuilds rows and columns from the text alone: chunks are cleaned, split and merged,
 * grouped into lines, projected onto column ranges and framed with synthetic rulings. Pages
 * without visible text are rendered to an image and their regions are sent to OCR instead.
 * Sub-regions found by specilSplit or doSplit2 are fed back into extractTables recursively,
 * sharing the SpecialLiushui flags detected on page 1 and the LoopException counter that stops
 * repeated re-extraction of one page.
 */
package com.valtavel.table.engine.pdf.common.extractor;

import com.google.common.collect.ImmutableList;
import com.valtavel.table.base.util.IOUtils;
import com.valtavel.table.base.util.ImageUtil;
import com.valtavel.table.engine.pdf.common.constants.RegSpecialSplit;
import com.valtavel.table.engine.pdf.common.constants.RegexEnum;
import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.engine.pdf.common.util.HorizontalLineUtil;
import com.valtavel.table.engine.pdf.common.util.JijinDuizhangdan;
import com.valtavel.table.engine.pdf.common.util.LiuShuiUtil;
import com.valtavel.table.engine.pdf.common.util.TextElementUtil;
import com.valtavel.table.engine.pdf.v1.constant.ColumnRemoveWords;
import com.valtavel.table.engine.pdf.v1.extraction.ExcelCell;
import com.valtavel.table.engine.pdf.v1.extraction.LatticeExtractor;
import com.valtavel.table.engine.pdf.v1.model.CoordSpec;
import com.valtavel.table.engine.pdf.v1.model.HexRectangle;
import com.valtavel.table.engine.pdf.v1.model.Location;
import com.valtavel.table.engine.pdf.v1.model.Point;
import com.valtavel.table.engine.pdf.v1.model.TextRuling;
import com.valtavel.table.engine.pdf.v1.util.PDPageUtil;
import com.valtavel.table.engine.pdf.v1.util.PageUtil;
import com.valtavel.table.engine.pdf.v1.util.PositionUtil;
import com.valtavel.table.engine.pdf.v1.util.StringUtil;
import com.valtavel.table.engine.pdf.v1.util.TextChunkUtil;
import com.valtavel.table.engine.pdf.v1.util.TextRulingUtil;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.Cell;
import technology.tabula.Line;
import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;
import technology.tabula.Utils;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

/**
 * All members are static and the constructor throws, so the class is used only through its static
 * methods. State that must persist across pages and recursive calls travels in the SpecialLiushui
 * and LoopException arguments, not in fields.
 */
public final class CommonExtractor {

    private static final Logger log = LoggerFactory.getLogger(CommonExtractor.class);

    /**
     * Matches a whole string of zero or more CJK ideographs and ASCII or full-width colons;
     * isSplit uses it to test the second chunk of a candidate row.
     */
    public static final String CHINESE_REGEX = "[\\u4e00-\\u9fa5:：]*";

    /**
     * Limit on repeated visits to the same page in liushui mode. The count is 0 on the first
     * visit, so the seventh consecutive visit to one page makes extractTables return what it has.
     */
    private static final int EXCEPTION_THRESHOLD = 5;

    /**
     * Patterns that isSplit tests against the first chunk of a two-chunk line: one to four digits,
     * lowercase letters, Chinese numerals or 、, optionally wrapped in ASCII parentheses, as in (3)
     * or 二、.
     */
    private static final List<String> regexes = ImmutableList.of(
            "\\(?[0-9a-zi一二三四五六七八九十、]{1,4}\\)?"
    );

    /**
     * Row-local ordering used by reMergeTextChunk. Chunks whose vertical extents overlap, with
     * touching counted at tolerance 0, are ordered left to right; otherwise the higher chunk comes
     * first.
     */
    private static int compareTextchunkInLine(TextChunk c1, TextChunk c2) {
        if (isOverLapByY(c1, c2, 0.0f)) {
            return Float.compare(c1.getLeft(), c2.getLeft());
        }
        return Float.compare(c1.getTop(), c2.getTop());
    }

    /**
     * Processes the specs page by page in ascending page order and returns the tables in the order
     * they are produced. Regions with no text are marked image based and yield nothing. The method
     * re-enters itself for sub-regions found by specilSplit and doSplit2, passing the same
     * callback, loop counter and flags, and adds the recursive results in place of the region. An
     * exception on a page is logged and ends that page's remaining specs, but later pages still
     * run.
     */
    public static List<HexTable> extractTables(List<CoordSpec> coordSpecs,
                                               ObjectExtractor objectExtractor,
                                               ExtractConfig config,
                                               IntConsumer callback,
                                               LoopException loopException,
                                               SpecialLiushui specialLiushui) {
        // When no regions were given in liushui mode, the empty list is handed to
        // LiuShuiUtil.detectTable and then read back, so detected specs must be added to it in
        // place. isXingquan is reset, and a fresh loop counter replaces the local reference, so
        // the caller's LoopException object is not touched in this case.
        if (config.isLiushui() && coordSpecs.size() == 0) {
            specialLiushui.isXingquan = false;
            loopException = new LoopException();
            loopException.currentPageCount = 0;
            loopException.currentPageNum = 0;
            LiuShuiUtil.detectTable(coordSpecs, objectExtractor);
        }
        // Page images keyed by page number. JijinDuizhangdan detection is given the map, and it is
        // passed to PageUtil.isTableWithLine for every region.
        Map<Integer, BufferedImage> bufferedImages = new HashMap<>();
        if (config.isJijinduizhangdan() && coordSpecs.size() == 0) {
            try {
                JijinDuizhangdan.detectTableByHVLines(coordSpecs, objectExtractor, bufferedImages);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // 按页分组所有表格
        Map<Integer, List<CoordSpec>> specsByPage =
                coordSpecs.stream().collect(Collectors.groupingBy(CoordSpec::getPage));

        // Sorted so the page iterator is asked for pages in ascending order; the image eviction
        // below drops images of lower page numbers once a later page arrives.
        List<Integer> pages = new ArrayList<>(specsByPage.keySet());
        Collections.sort(pages);
        PageIterator it = objectExtractor.extract(pages);
        List<HexTable> hexTables = new ArrayList<>();
        // Scratch document passed to PageUtil.isTableWithLine. A new one is created for each page
        // that has text, and the finally block closes it even when the page throws.
        PDDocument pdDocument = null;
        // Render scale for OCR. Pages are rasterised at 72 * 2 = 144 DPI, so one PDF unit is two
        // pixels; doOcrExtract multiplies spec coordinates by this value and divides OCR
        // coordinates by it.
        int imageScale = 2;
        while (it.hasNext()) {
            Page page = it.next();
            // Drops cached images keyed by page numbers below the current one, so the map does not
            // keep them while the remaining pages run.
            for (int i = 0; i < page.getPageNumber(); i++) {
                if (bufferedImages.containsKey(i)) {
                    bufferedImages.remove(i);
                }
            }
            int currentPageNum;
            // For liushui, each recursive re-extraction of the same page increments the counter.
            // After more than EXCEPTION_THRESHOLD repeats the tables collected so far are
            // returned, which ends the recursion.
            if (config.isLiushui()) {
                if (loopException.currentPageNum != page.getPageNumber()) {
                    loopException.currentPageNum = page.getPageNumber();
                    loopException.currentPageCount = 0;
                } else {
                    loopException.currentPageCount++;
                    if (loopException.currentPageCount > EXCEPTION_THRESHOLD) {
                        return hexTables;
                    }
                }
            }
            try {
                log.info("start extract page " + page.getPageNumber() + "/" + pages.size());
                PDPage pdPage = page.getPDPage();
                // Raw text elements of the page. In liushui mode they are filtered in place before
                // chunks are built, and every later step works on this list.
                List<TextElement> originTextElement = PDPageUtil.getOriginTextElement(page);

                if (config.isLiushui()) {
                    LiuShuiUtil.special_remove(originTextElement, specialLiushui);
                    // The document-type flags are decided from page 1's text only and then kept in
                    // specialLiushui for all later pages and recursive calls. If page 1 is not
                    // among the requested pages, the flags keep the values they already had.
                    if (page.getPageNumber() == 1) {
                        specialLiushui.isXingquan = LiuShuiUtil.isXingYe(originTextElement);
                        specialLiushui.isJiaoTong = LiuShuiUtil.isJiaoTong(originTextElement);
                        specialLiushui.isWeixin = LiuShuiUtil.isWeixin(originTextElement);
                        specialLiushui.isZFB = LiuShuiUtil.isZFB(originTextElement);
                        specialLiushui.isKunlun = LiuShuiUtil.isKunLun(originTextElement);
                        specialLiushui.isZhongxin = LiuShuiUtil.isZhongxin(originTextElement);
                        specialLiushui.isGongShang = LiuShuiUtil.isGongshang(originTextElement);
                        specialLiushui.isJiangsu = LiuShuiUtil.isJiangsu(originTextElement);
                        specialLiushui.isWeiHai = LiuShuiUtil.isWeihai(originTextElement);
                        specialLiushui.isYouChu = LiuShuiUtil.isYouChu(originTextElement);
                        specialLiushui.isChangshanongcun = LiuShuiUtil.isChangshanongcun(originTextElement);
                        // special_remove takes the flags and first ran with their earlier values,
                        // so the elements are read and filtered again now that the flags are set.
                        originTextElement = PDPageUtil.getOriginTextElement(page);
                        LiuShuiUtil.special_remove(originTextElement, specialLiushui);
                    }
                    if (specialLiushui.isZhongxin) {
                        LiuShuiUtil.zhongxinClearElements(originTextElement);
                    }
                    if (specialLiushui.isJiangsu) {
                        LiuShuiUtil.clearJiangsuElements(originTextElement);
                    }
                    LiuShuiUtil.washBigWord(originTextElement, 1.5);
                }
                currentPageNum = page.getPageNumber();
                // Every page in the iterator came from the specsByPage keys, so specList is
                // non-null here.
                List<CoordSpec> specList = specsByPage.get(currentPageNum);
                // A page with no elements, or only blank ones, is treated as scanned. It is
                // rendered once and every spec on it goes to OCR, bypassing the text pipeline
                // entirely.
                if (originTextElement.isEmpty() ||
                        isAllTextElementIsBlank(originTextElement)) {
                    // Held in a one-element array so the consumer built by doOcrExtract reads the
                    // single image rendered for the page.
                    BufferedImage[] image = {Utils.pageConvertToImage(page.getPDPage(), 72 * imageScale, ImageType.RGB)};
                    specList.forEach(doOcrExtract(config, hexTables, imageScale, page, image));
                    continue;
                }
                pdDocument = new PDDocument();
                for (CoordSpec coordSpec : specList) {
                    // Duplicate elements are removed with equals before each spec. The loop below
                    // also removes the | and ─ glyphs from this shared list, so they become
                    // rulings only while the first spec on the page is handled.
                    originTextElement = originTextElement.stream().distinct().collect(Collectors.toList());
                    // In liushui mode, except for isXingquan and isWeiHai documents, vertical bar
                    // and box-drawing dash glyphs are turned into page rulings and removed from
                    // the text. For a | at top 100, left 50, width 4, height 10, the ruling is
                    // vertical at x 52 and runs from y 98 to 112, two units past the glyph at each
                    // end.
                    if (config.isLiushui() && !specialLiushui.isXingquan && !specialLiushui.isWeiHai) {
                        for (int i = 0; i < originTextElement.size(); i++) {
                            TextElement tmpEle = originTextElement.get(i);
                            if (tmpEle.getText().equals("|")) {
                                originTextElement.remove(i);
                                Ruling ruling = new Ruling(tmpEle.getTop() - 2,
                                        (float) (tmpEle.getLeft() + tmpEle.getWidth() / 2.0), 0,
                                        (float) tmpEle.getHeight() + 4);
                                page.addRuling(ruling);
                                --i;
                            }
                            // A ─ at top 100, left 50, width 20, height 10 gives a horizontal
                            // ruling at y 103 (vertical centre 105 minus 2) running from x 50 to
                            // 74.
                            if (tmpEle.getText().equals("─")) {
                                originTextElement.remove(i);
                                Ruling ruling = new Ruling((float) (tmpEle.getTop() + tmpEle.getHeight() / 2.0) - 2, tmpEle.getLeft(),
                                        (float) tmpEle.getWidth() + 4, 0);
                                page.addRuling(ruling);
                                --i;
                            }
                        }
                    }
                    // Chunks are rebuilt from the element list for every spec. chunksCp is a
                    // working copy that the filters below shrink without touching textChunks.
                    List<TextChunk> textChunks = TextElementUtil.parseTextChunksFromOriginText(originTextElement, page);
                    List<TextChunk> chunksCp = new ArrayList<>(textChunks);
                    trimChunks(chunksCp);
                    // Chunks intersecting the page header or footer chunk reported by PDPageUtil
                    // are dropped before the region is searched.
                    excludePageHeaderOrFooter(pdPage, chunksCp);
                    Rectangle roi = coordSpec.toRectangle();


                    // With positionToMax the region keeps its vertical range but is stretched to
                    // the full page width.
                    if (config.isPositionToMax()) {
                        roi.setLeft(page.getLeft());
                        roi.setRight(page.getRight());
                    }
                    // Collects the chunks intersecting the region. In liushui mode the test box is
                    // moved down one unit, so text that only touches the region's top edge is left
                    // out.
                    List<TextChunk> roiChunks = getRoiChunks(chunksCp, roi, config.isLiushui());
                    // 指定用边框继续抽取
                    if (config.getExtractMethod() == ExtractConfig.ExtractMethod.ALL_AUTO) {
                        Map<Rectangle, Pair<List<Ruling>, List<Ruling>>> roiLineMap = new HashMap<>();
                        // isTableWithLine decides whether drawn rulings frame the region and
                        // stores the horizontal and vertical rulings it found under the roi key.
                        // For jijinduizhangdan a region also counts as lined when both stored
                        // lists are non-empty.
                        boolean tableWithLine = PageUtil.isTableWithLine(config, pdDocument, roi, page, roiLineMap, roiChunks, bufferedImages, specialLiushui.isKunlun)
                                ||
                                (config.isJijinduizhangdan() && roiLineMap.get(roi).getLeft().size() > 0 && roiLineMap.get(roi).getRight().size() > 0);
                        // Liushui documents filter the found rulings through the document-type
                        // helpers before any lattice extraction. For isYouChu, a region with more
                        // than two rulings in each direction is forced onto the lattice path.
                        if (config.isLiushui() && roiLineMap.size() > 0 && roiLineMap.containsKey(roi)) {
                            LiuShuiUtil.youchuClearLines(page, roiLineMap.get(roi).getLeft(), roiLineMap.get(roi).getRight());
                            if(specialLiushui.isZFB || specialLiushui.isWeixin) {
                                LiuShuiUtil.wxzfbClearLines(roiLineMap.get(roi));
                            }
                            if (specialLiushui.isYouChu && roiLineMap.get(roi).getLeft().size() > 2 && roiLineMap.get(roi).getRight().size() > 2) {
                                tableWithLine = true;
                            }
                            if (specialLiushui.isKunlun) {
                                LiuShuiUtil.addTopLine(roiLineMap.get(roi));
                                LiuShuiUtil.addBottomLine(roiLineMap.get(roi));
                                LiuShuiUtil.addLeftLine(roiLineMap.get(roi));
                            }
                            LiuShuiUtil.liushuiClearLines(roiLineMap.get(roi), page);
                        }
                        // jijinduizhangdan regions without rulings are skipped entirely and never
                        // reach the text-based reconstruction.
                        if (!tableWithLine && config.isJijinduizhangdan()) {
                            continue;
                        }
                        // Lattice path. When LatticeExtractor returns cells, the table is stored
                        // with the region as its bounds plus both ruling lists, and the spec is
                        // done. An empty result or an IOException clears isLattice and lets the
                        // same region fall through to the text path below.
                        if (tableWithLine) {
                            coordSpec.isLattice = true;
                            try {
                                Pair<List<Ruling>, List<Ruling>> roiLinePair = roiLineMap.get(roi);
                                List<ExcelCell> excelCells = LatticeExtractor.extract(page, roi, roiLinePair, config, specialLiushui);
                                if (!excelCells.isEmpty()) {
                                    HexTable hexTable = new HexTable();
                                    hexTable.setPageNumber(currentPageNum);
                                    hexTable.setBounds(roi);
                                    hexTable.setCellItemList(excelCells.stream()
                                            .map(excelCellToCellItem())
                                            .collect(Collectors.toList())
                                    );
                                    hexTable.setTableNum(coordSpec.specIndex);
                                    hexTable.setLattice(coordSpec.isLattice);
                                    hexTables.add(hexTable);
                                    hexTable.setHLines(roiLinePair.getLeft());
                                    hexTable.setVLines(roiLinePair.getRight());
                                    continue;
                                }
                                coordSpec.isLattice = false;
                            } catch (IOException e) {
                                log.error("", e);
                                coordSpec.isLattice = false;
                            }
                        }
                    }
                    // A region without text is marked image based and produces no table here.
                    if (roiChunks.isEmpty()) {
                        coordSpec.setImageBased(true);
                        continue;
                    }
                    // The bounds of the matched chunks can exceed the roi, because chunks crossing
                    // its edge are included whole; querying again with those bounds pulls in
                    // further chunks that intersect the enlarged box. For example, with roi top
                    // 100 and a chunk from 95 to 105, the bounds start at 95, so a chunk from 94
                    // to 96 is now included too.
                    Rectangle bounds = Utils.bounds(roiChunks);
                    roiChunks = getRoiChunks(chunksCp, bounds);

                    // 清除脏数据
                    clearDirtyText(roiChunks);

                    // 按行分组(目的是为了同一行Y坐标是非常接近的，因此可以取最值)
                    if ((config.isLiushui() && !specialLiushui.isXingquan && !specialLiushui.isJiaoTong) || config.isJijinduizhangdan()) {
                        // Liushui chunks (except isXingquan and isJiaoTong documents) and
                        // jijinduizhangdan chunks are sorted with TextChunkUtil.compare before
                        // grouping. Other modes group in list order and then sort each line left
                        // to right below.
                        roiChunks.sort(TextChunkUtil::compare);
                    }
                    List<Line> lines = TextChunkUtil.groupByLines(roiChunks);
                    // Outside liushui and jijinduizhangdan, each line's chunks are ordered by the
                    // left edge of their first element.
                    if (!config.isLiushui() && !config.isJijinduizhangdan()) {
                        lines.forEach(line -> line.getTextElements().sort((o1, o2) ->
                                Float.compare(o1.getTextElements().get(0).getLeft(), o2.getTextElements().get(0).getLeft())));
                    }

                    // 尝试找出表格数据区域中的零碎数据
                    if (config.isCompleteHeaderAndFooter() && !coordSpec.addExtracted && !config.isLiushui()) {
                        // On success addExtraLines has moved the roi, so chunks are collected,
                        // bounded, cleaned and grouped again. addExtracted is set so this spec is
                        // not extended a second time.
                        if (addExtraLines(chunksCp, roi, lines, roiChunks, config)) {
                            coordSpec.addExtracted = true;
                            roiChunks = getRoiChunks(chunksCp, roi);
                            bounds = Utils.bounds(roiChunks);
                            roiChunks = getRoiChunks(chunksCp, bounds);
                            clearDirtyText(roiChunks);
                            lines = TextChunkUtil.groupByLines(roiChunks);
                            lines.forEach(line -> line.getTextElements().sort((o1, o2) ->
                                    Float.compare(o1.getTextElements().get(0).getLeft(), o2.getTextElements().get(0).getLeft())));
                        }
                    }

                    // 行间距过大时拆分为多个表格
                    List<CoordSpec> specilSpecs = specilSplit(page, roiChunks);

                    // The split is used only when every pair of consecutive sub-specs is
                    // vertically disjoint (touching counts as overlap) and each sub-spec except
                    // the last is at least 7 units tall. Otherwise the region is kept whole.
                    if (specilSpecs.size() > 1) {
                        boolean condition = true;
                        for (int i = 0; i < specilSpecs.size() - 1; i++) {
                            CoordSpec s1 = specilSpecs.get(i);
                            CoordSpec s2 = specilSpecs.get(i + 1);
                            if (!(s1.y2 < s2.y1) && !(s2.y2 < s1.y1)) {
                                condition = false;
                                break;
                            } else {
                                if (s1.height < 7) {
                                    condition = false;
                                    break;
                                }
                            }
                        }
                        if (condition) {
                            for (CoordSpec spec : specilSpecs) {
                                spec.addExtracted = true;
                            }
                            // The sub-specs are marked addExtracted, so the recursive run skips
                            // addExtraLines, and their tables replace this region's output.
                            List<HexTable> tables = extractTables(specilSpecs, objectExtractor, config, callback, loopException, specialLiushui);
                            hexTables.addAll(tables);
                            continue;
                        }
                    }
                    // 调整文本框在边界附近的情况
                    resizeChunkSize(roiChunks);
                    if (config.isLiushui()) {
                        LiuShuiUtil.resizeChunkSize(roiChunks);
                    }
                    if (!config.isLiushui()) {
                        //流水不用前置的粘连
                        mergeTooCloseText(page, roiChunks);
                    }
                    // 按空格 和 文本距离 拆分字符
                    splitTextChunk(roiChunks, config);
                    // 将数据按照pdf中的数据顺序拼接重新合并
                    if ((config.isLiushui() && specialLiushui.isXingquan)|| config.isUsePdfTextSequence()) {
                        // Content-order re-merging runs for isXingquan liushui documents or when
                        // usePdfTextSequence is set, before the final sort and line grouping.
                        mergeTextChunkByPdfSequence(page, roiChunks, specialLiushui);
                    }

                    // 按行分组
                    roiChunks.sort(TextChunkUtil::compare);
                    // Grouping is redone because the merges and splits above replaced chunks.
                    lines = TextChunkUtil.groupByLines(roiChunks);

                    // 垂直方向重叠较大的行合并为一行
                    mergeLines(lines);
                    lines.forEach(line -> line.getTextElements().sort((o1, o2) ->
                            Float.compare(o1.getTextElements().get(0).getLeft(), o2.getTextElements().get(0).getLeft())));


                        /*
                        至此 lines的数据已经梳理好了。x值已经过微调
                         */

                    // 所有TextElement集合，用来获取一致的bounds
                    List<TextChunk> allChunks = new ArrayList<>();
                    // From here on, rows are plain lists of chunks that the merge steps below edit
                    // in place. allChunks keeps the chunk objects gathered before those edits, so
                    // miniBounds covers all of them.
                    List<List<TextChunk>> rowTextChunks = lines.stream().map(Line::getTextElements).collect(Collectors.toList());
                    rowTextChunks.forEach(allChunks::addAll);
                    // Row-level merging is skipped for isXingquan and isJiaoTong documents in
                    // every mode.
                    if (!specialLiushui.isXingquan && !specialLiushui.isJiaoTong) {
                        reMergeTextChunk(page, rowTextChunks);
                    }
                    if (config.isLiushui()) {
                        LiuShuiUtil.liushuiSpecialSplit(rowTextChunks, specialLiushui);
                        //流水重新合并数据,自动分列容易分列
                        LiuShuiUtil.liushuiCombine(page, rowTextChunks);
                        LiuShuiUtil.liushuiMergeLine(page, rowTextChunks, specialLiushui);
                    }
                    reMergeLine(page, rowTextChunks, config);
                    if (!config.isLiushui()) {
                        mergeTextChunkByAllTable(page, rowTextChunks);
                    } else {
                        LiuShuiUtil.liushuiSpecialMergeTextChunk(page, rowTextChunks);
                    }
                    Rectangle miniBounds = Utils.bounds(allChunks);
                    // 计算垂直列线
                    List<TextRuling> verticalTextRulings = TextRulingUtil.getVerticalTextRulings2(rowTextChunks, config);
                    // A null list from getVerticalTextRulings2 gives no column layout, and the
                    // region produces no table.
                    if (verticalTextRulings == null) {
                        continue;
                    }

                    // For isChangshanongcun liushui tables with more than six columns, columns 3
                    // to 6 whose every chunk is a three- or four-digit number are folded into
                    // column 2, stopping at the first column that fails. For example, with 9
                    // columns where columns 3 and 4 hold only values like 0123, their chunks join
                    // column 2 and the list shrinks to 7.
                    if (config.isLiushui() && specialLiushui.isChangshanongcun && verticalTextRulings.size() > 6) {
                        List<TextRuling> needRemoveTmp = new ArrayList<>();
                        for (int i = 3; i < 7 && i < verticalTextRulings.size(); i++) {
                            boolean quitFlag = false;
                            for (int j = 0; j < verticalTextRulings.get(i).chunkList.size(); j++) {
                                TextChunk chunk = verticalTextRulings.get(i).chunkList.get(j);
                                if (chunk.getText().length() >= 3 && chunk.getText().length() <= 4) {
                                    String text = chunk.getText();
                                    if (!text.matches("[0-9]{3,4}")) {
                                        quitFlag = true;
                                        break;
                                    }
                                } else {
                                    quitFlag = true;
                                    break;
                                }
                            }
                            if (!quitFlag) {
                                verticalTextRulings.get(2).chunkList.addAll(verticalTextRulings.get(i).chunkList);
                                needRemoveTmp.add(verticalTextRulings.get(i));
                            } else {
                                break;
                            }
                        }
                        for (TextRuling textRuling : needRemoveTmp) {
                            verticalTextRulings.remove(textRuling);
                        }
                    }

                    // In a nine-column liushui table whose column 2 holds a single chunk with the
                    // text 账簿号, that same chunk object is appended five more times, giving the
                    // column six entries; its position is unchanged.
                    if (config.isLiushui() && verticalTextRulings.size() == 9 && verticalTextRulings.get(2).chunkList.size() == 1
                            && verticalTextRulings.get(2).chunkList.get(0).getText().equals("账簿号") ) {
                        TextChunk chunkTmp = verticalTextRulings.get(2).chunkList.get(0);
                        for (int i = 0; i < 5; i++) {
                            verticalTextRulings.get(2).chunkList.add(chunkTmp);
                        }
                    }

                    // For tables with a special head, as judged by LiuShuiUtil, adjacent columns
                    // whose ranges overlap within 5 units and have no vertical ruling between
                    // their first chunks are merged by dropping the right-hand column; its chunks
                    // are not moved. Other tables, except isXingquan ones, go through
                    // clearTextRulings with the row count.
                    if (config.isLiushui() && LiuShuiUtil.isContainSpecialHead(verticalTextRulings)) {
                        if (config.isLiushui() && verticalTextRulings.size() > 1 && LiuShuiUtil.isContainSpecialHead(verticalTextRulings)) {
                            for (int i = 0; i < verticalTextRulings.size() - 1; i++) {
                                TextRuling current = verticalTextRulings.get(i);
                                TextRuling next = verticalTextRulings.get(i + 1);
                                if (TextRulingUtil.isTextRulingOverLapByX(current, next, 5) && !TextElementUtil.isVLineBetweenTwoChunk(current.chunkList.get(0), next.chunkList.get(0), page.getVerticalRulings())) {
                                    verticalTextRulings.remove(i + 1);
                                    --i;
                                }
                            }
                        }
                    } else if (!specialLiushui.isXingquan) {
                        TextRulingUtil.clearTextRulings(verticalTextRulings, rowTextChunks.size(), config);
                    }
                    // A numeric table with splitByExtraChunk set, any table with forceSplit, and
                    // every liushui table is checked by doSplit2 for stacked sub-tables.
                    boolean isNumTable = TextChunkUtil.isNumTable(roiChunks);
                    if ((config.isSplitByExtraChunk() && isNumTable) || config.isForceSplit() || (config.isLiushui())) {
                        List<CoordSpec> specs = doSplit2(page, rowTextChunks, verticalTextRulings, config);
                        if (specs.size() > 0) {
                            for (CoordSpec spec : specs) {
                                spec.addExtracted = true;
                            }
                            // A single result equal to the current region means nothing was split:
                            // it only inherits the spec index, and extraction continues here.
                            // Otherwise the sub-specs are extracted recursively when the first one
                            // is taller than 10 units; a shorter first piece keeps the whole
                            // region on this path.
                            if (specs.size() == 1 && specs.get(0).toRectangle().equals(coordSpec.toRectangle())) {
                                specs.get(0).specIndex = coordSpec.specIndex;
                            }
                            else {
                                if (specs.get(0).height > 10) {
                                    List<HexTable> tables = extractTables(specs, objectExtractor, config, callback, loopException, specialLiushui);
                                    hexTables.addAll(tables);
                                    continue;
                                }
                            }
                        }
                    }

                    // The column ranges are adjusted against the page's drawn vertical rulings
                    // before they are turned into ruling lines.
                    TextRulingUtil.resizeVerticalLine2(page.getVerticalRulings(), verticalTextRulings);
                    // Synthetic column boundaries: the outer edges of miniBounds plus the right
                    // end of each column range except the last.
                    List<Ruling> verticalRulings = getVerticalRulings(miniBounds, verticalTextRulings);

                    List<Ruling> horizontalRulings;
                    List<ExcelCell> excelCells;
                    // General tables rebuild Line objects from the edited rows and let
                    // HorizontalLineUtil and LatticeExtractor.forceExtractByChunk build the grid.
                    // Liushui and jijinduizhangdan tables use row midpoints, projection of chunks
                    // onto columns, and reCalculatorLines.
                    if (!config.isLiushui() && !config.isJijinduizhangdan()) {
                        List<TextChunk> newTextChunks = new ArrayList<>();
                        lines = new ArrayList<>();
                        for (List<TextChunk> rowChunk : rowTextChunks) {
                            Line line = new Line();
                            for (TextChunk chunk : rowChunk) {
                                line.addTextChunk(chunk);
                            }
                            lines.add(line);
                            newTextChunks.addAll(rowChunk);
                        }
                        horizontalRulings = HorizontalLineUtil.getHorizontalRulings3(miniBounds, lines, verticalRulings, page);
                        excelCells = LatticeExtractor.forceExtractByChunk(miniBounds, new Pair<>(horizontalRulings, verticalRulings), newTextChunks, "");
                    } else {
                        horizontalRulings = getHorizontalRulings(miniBounds, lines);
                        excelCells = getExcelCells(rowTextChunks, verticalTextRulings);
                        reCalculatorLines(excelCells, horizontalRulings, verticalRulings);
                    }

                    // Cells become CellItems that carry row and column spans and a HexRectangle.
                    List<CellItem> cellItemList = excelCells.stream().map(CommonExtractor::initCellItem).collect(Collectors.toList());
                    HexTable hexTable = getHexTable(page, coordSpec, miniBounds, cellItemList, verticalRulings, horizontalRulings);
                    hexTables.add(hexTable);
                    // Progress is reported only after a spec on a page whose number is a multiple
                    // of 10, once per such spec. For example, with pages 1 to 40, page 20 is at
                    // index 19, so the status is 19 * 100 / 40 = 47.
                    if (null != callback && currentPageNum % 10 == 0) {
                        // The progress is reported as a percentage of the pages.
                        int status = pages.indexOf(currentPageNum) * 100 / pages.size();
                        callback.accept(status);
                    }
                }
                IOUtils.closeQuietly(pdDocument);

            } catch (Exception e) {
                log.error("", e);
            } finally {
                log.info("end extract page " + page.getPageNumber() + "/" + pages.size());
                try {
                    if (pdDocument != null) {
                        pdDocument.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        IOUtils.closeQuietly(pdDocument);
        return hexTables;
    }

    /**
     * Entry point without flags. A fresh SpecialLiushui with every flag false is used, so liushui
     * document types are detected from page 1 during the call.
     */
    public static List<HexTable> extractTables(List<CoordSpec> coordSpecs,
                                               ObjectExtractor objectExtractor,
                                               ExtractConfig config,
                                               IntConsumer callback,
                                               LoopException loopException) {
        return extractTables(coordSpecs, objectExtractor, config, callback, loopException, new SpecialLiushui());
    }



    /**
     * Builds the per-spec OCR step for a scanned page. Each spec is cut out of the page image and
     * sent as base64 to the OCR service at generalOcrUrl. The returned chunks are mapped back to
     * page units and run through the same row merges, column ranges and grid steps as liushui text
     * tables. Any exception is swallowed, so a failing spec adds no table while the others still
     * run.
     */
    private static Consumer<CoordSpec> doOcrExtract(ExtractConfig config, List<HexTable> hexTables, int imageScale, Page page, BufferedImage[] image) {
        return item -> {
            try {
                item.setImageBased(true);
                // The crop origin in pixels is the spec coordinates times the scale. For example,
                // a spec at x1 100, y1 200 with scale 2 is cut from pixel (200, 400).
                float leftOffset = item.x1 * imageScale;
                float topOffSet = item.y1 * imageScale;
                BufferedImage piece = ImageUtil.extractPieceOfImage(image[0], leftOffset, topOffSet, item.width * imageScale, item.height * imageScale);
                String base64 = ImageUtil.imageToBase64(piece);
                Pair<List<TextChunk>, List<TextElement>> pair = LatticeExtractor.ocrToGetTextChunksAndTextElements(config.getGeneralOcrUrl(), base64);
                List<TextChunk> textChunks = pair.getLeft();
                for (TextChunk textChunk : textChunks) {
                    List<TextElement> textElements = textChunk.getTextElements();
                    textElements.forEach(
                            textElement -> {
                                // OCR coordinates are relative to the crop, so the crop offset is
                                // added back before dividing by the scale. For example, an element
                                // at crop pixel left 30 with leftOffset 200 lands at (30 + 200) /
                                // 2 = 115 page units, 15 units right of the spec's left edge.
                                textElement.setRect((textElement.getLeft() + leftOffset) / imageScale, (textElement.getTop() + topOffSet) / imageScale,
                                        textElement.getWidth() / imageScale, textElement.getHeight() / imageScale);
                            });

                    // Each chunk's rectangle is reset to the union of its remapped elements,
                    // because the elements were moved after OCR placed the chunk.
                    textChunk.setRect(Utils.bounds(textElements));
                }
                textChunks.sort(TextChunkUtil::compare);
                List<Line> lines = TextChunkUtil.groupByLines(textChunks);
                lines.forEach(line -> line.getTextElements().sort((o1, o2) ->
                        Float.compare(o1.getTextElements().get(0).getLeft(), o2.getTextElements().get(0).getLeft())));

                List<List<TextChunk>> rowTextChunks = lines.stream().map(Line::getTextElements).collect(Collectors.toList());
                // Only the row-level merges shared with the text path run here; the
                // liushui-specific steps and special-head handling do not.
                reMergeTextChunk(page, rowTextChunks);
                reMergeLine(page, rowTextChunks, config);
                // The table bounds are the spec itself, not the bounds of the recognised text;
                // tabula's Rectangle takes top and left first.
                Rectangle miniBounds = new Rectangle(item.y1, item.x1, item.width, item.height);
                // 计算垂直列线
                List<TextRuling> verticalTextRulings = TextRulingUtil.getVerticalTextRulings2(rowTextChunks, config);
                TextRulingUtil.clearTextRulings(verticalTextRulings, rowTextChunks.size(), config);
                TextRulingUtil.resizeVerticalLine2(null, verticalTextRulings);
                List<Ruling> verticalRulings = getVerticalRulings(miniBounds, verticalTextRulings);
                List<Ruling> horizontalRulings = getHorizontalRulings(miniBounds, lines);
                List<ExcelCell> excelCells = getExcelCells(rowTextChunks, verticalTextRulings);
                reCalculatorLines(excelCells, horizontalRulings, verticalRulings);
                List<CellItem> cellItemList = excelCells.stream().map(CommonExtractor::initCellItem).collect(Collectors.toList());
                HexTable hexTable = getHexTable(page, item, miniBounds, cellItemList, verticalRulings, horizontalRulings);
                hexTables.add(hexTable);
            } catch (Exception ignored) {                }
        };
    }




    /**
     * Reconciles the synthetic grid with cells that span several columns or rows. tabula's
     * findCells builds grid cells from the rulings. For every ExcelCell whose start and end
     * differ, all grid cells intersecting its chunk are replaced by one cell covering their union,
     * placed at the position of the first. If the cell count changed, both ruling lists are
     * rebuilt from the cell edges in place. Finally each chunk's rectangle is set to the first
     * cell that contains it.
     */
    private static void reCalculatorLines(List<ExcelCell> excelCells,
                                          List<Ruling> horizontalRulings,
                                          List<Ruling> verticalRulings) {
        // Without rulings in both directions there is no grid to reconcile, and the chunks keep
        // their rectangles.
        if (horizontalRulings.isEmpty() || verticalRulings.isEmpty()) return;
        List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(horizontalRulings, verticalRulings);
        // The count before merging tells whether any span changed the grid; an unchanged count
        // leaves the rulings as they are.
        int beginSize = cells.size();

        for (int i = 0; i < excelCells.size(); i++) {
            ExcelCell excelCell = excelCells.get(i);
            Location location = excelCell.getLocation();
            if (location.getStart().getX() != location.getEnd().getX() ||
                    location.getStart().getY() != location.getEnd().getY()) {
                TextChunk textChunk = excelCell.getTextChunk();
                List<Integer> integers = new ArrayList<>();
                for (int j = 0; j < cells.size(); j++) {
                    Cell cell = cells.get(j);
                    // A spanning cell without a chunk intersects nothing and is left as is.
                    boolean intersects = null != textChunk && cell.intersects(textChunk);
                    if (intersects) {
                        integers.add(j);
                    }
                }
                if (!integers.isEmpty()) {
                    List<Cell> collect = integers.stream().map(cells::get).collect(Collectors.toList());
                    Rectangle bounds = Utils.bounds(collect);
                    collect.forEach(cells::remove);
                    Cell cell = new Cell(bounds.getTop(), bounds.getLeft(), bounds.width, bounds.height);
                    // For example, a chunk crossing grid cells 4 and 5 of 10 replaces them with
                    // one cell spanning both, inserted at index 4, leaving 9 cells.
                    cells.add(integers.get(0), cell);
                }
            }
        }
        if (beginSize != cells.size()) {
            horizontalRulings.clear();
            verticalRulings.clear();
            // Each cell contributes its four edges as separate rulings, so shared edges appear
            // several times before the cleaning below.
            for (Cell cell : cells) {
                float left = cell.getLeft();
                float right = cell.getRight();
                float top = cell.getTop();
                float bottom = cell.getBottom();
                Ruling h1 = new Ruling(new Point2D.Float(left, top), new Point2D.Float(right, top));
                Ruling h2 = new Ruling(new Point2D.Float(left, bottom), new Point2D.Float(right, bottom));
                Ruling v1 = new Ruling(new Point2D.Float(left, top), new Point2D.Float(left, bottom));
                Ruling v2 = new Ruling(new Point2D.Float(right, top), new Point2D.Float(right, bottom));
                horizontalRulings.add(h1);
                horizontalRulings.add(h2);
                verticalRulings.add(v1);
                verticalRulings.add(v2);
            }
            horizontalRulings.sort((o1, o2) -> {
                if (Float.compare(o1.getTop(), o2.getTop()) == 0) {
                    return Float.compare(o1.getLeft(), o2.getLeft());
                }
                return Float.compare(o1.getTop(), o2.getTop());
            });
            verticalRulings.sort((o1, o2) -> {
                if (Float.compare(o1.getLeft(), o2.getLeft()) == 0) {
                    return Float.compare(o1.getTop(), o2.getTop());
                }
                return Float.compare(o1.getLeft(), o2.getLeft());
            });

            // Rulings are grouped by exact top (horizontal) or exact left (vertical), and each
            // group is cleaned on its own.
            Map<Float, List<Ruling>> hCollect = horizontalRulings.stream().collect(Collectors.groupingBy(Ruling::getTop));
            Map<Float, List<Ruling>> vCollect = verticalRulings.stream().collect(Collectors.groupingBy(Ruling::getLeft));
            hCollect.forEach(
                    (aFloat, rulings) -> {
                        // Within a horizontal group sorted by left, a ruling with the same left
                        // and length as its successor is dropped, and later a ruling lying within
                        // its predecessor's span is removed.
                        rulings.sort((o1, o2) -> Float.compare(o1.getLeft(), o2.getLeft()));
                        if (rulings.isEmpty() || rulings.size() == 1) return;
                        for (int i1 = 0; i1 < rulings.size() - 1; i1++) {
                            Ruling current = rulings.get(i1);
                            Ruling next = rulings.get(i1 + 1);
                            if ((current.getLeft() == next.getLeft()) && current.length() == next.length()) {
                                rulings.remove(i1);
                                --i1;
                            }
                        }
                        Ruling.collapseOrientedRulings(rulings, 1);
                        for (int i1 = 0; i1 < rulings.size() - 1; i1++) {
                            Ruling current = rulings.get(i1);
                            Ruling next = rulings.get(i1 + 1);
                            // For example, with rulings spanning x 0–100 and 20–60 at the same
                            // top, the second lies inside the first and is removed. The index
                            // steps back, so the next ruling is compared with the first again.
                            if (current.getLeft() <= next.getLeft() &&
                                    current.getRight() >= next.getRight()) {
                                rulings.remove(next);
                                --i1;
                            }
                        }
                    }
            );

            vCollect.forEach(
                    (aFloat, rulings) -> {
                        // The vertical groups are cleaned the same way, sorted by top and compared
                        // along y.
                        rulings.sort((o1, o2) -> Float.compare(o1.getTop(), o2.getTop()));
                        if (rulings.isEmpty() || rulings.size() == 1) return;
                        for (int i1 = 0; i1 < rulings.size() - 1; i1++) {
                            Ruling current = rulings.get(i1);
                            Ruling next = rulings.get(i1 + 1);
                            if ((current.getTop() == next.getTop()) && current.length() == next.length()) {
                                rulings.remove(i1);
                                --i1;
                            }
                        }
                        Ruling.collapseOrientedRulings(rulings, 1);
                        for (int i1 = 0; i1 < rulings.size() - 1; i1++) {
                            Ruling current = rulings.get(i1);
                            Ruling next = rulings.get(i1 + 1);
                            if (current.getTop() <= next.getTop() &&
                                    current.getBottom() >= next.getBottom()) {
                                rulings.remove(next);
                                --i1;
                            }
                        }
                    }
            );
            // The lists are refilled group by group, so rulings from different groups come out in
            // HashMap order, not in the order of the earlier sort.
            horizontalRulings.clear();
            verticalRulings.clear();
            hCollect.values().forEach(horizontalRulings::addAll);
            vCollect.values().forEach(verticalRulings::addAll);
        }
        // 再次回填textChunk
        for (ExcelCell excelCell : excelCells) {
            TextChunk textChunk = excelCell.getTextChunk();
            for (Cell cell : cells) {
                // Each chunk is snapped to the first grid cell that fully contains it; a chunk
                // inside no cell keeps its rectangle.
                if (null != textChunk && cell.contains(textChunk)) {
                    textChunk.setRect(cell);
                    break;
                }
            }
        }
    }

    /**
     * Builds horizontal rulings for a text-only table: the top and bottom of the bounds plus one
     * full-width ruling halfway between each pair of consecutive lines. Each midpoint is inserted
     * at index 1, so the list reads top, midpoints from bottom to top, bottom. For example, a line
     * ending at y 110 followed by one starting at 120 gives a ruling at 115.
     */
    private static List<Ruling> getHorizontalRulings(Rectangle miniBounds, List<Line> lines) {
        List<Ruling> rulings = new ArrayList<>();
        float bottom = miniBounds.getBottom();
        float top = miniBounds.getTop();
        float left = miniBounds.getLeft();
        float right = miniBounds.getRight();
        Ruling ruling = new Ruling(new Point2D.Float(left, top),
                new Point2D.Float(right, top));
        rulings.add(ruling);
        ruling = new Ruling(new Point2D.Float(left, bottom),
                new Point2D.Float(right, bottom));
        rulings.add(ruling);
        // A single line needs no inner separators. With no lines the loop bound is negative, and
        // only the two borders are returned.
        if (lines.size() == 1) return rulings;
        for (int i = 0; i < lines.size() - 1; i++) {
            Line line = lines.get(i);
            Line next = lines.get(i + 1);
            float y = line.getBottom() + (next.getTop() - line.getBottom()) / 2;
            ruling = new Ruling(new Point2D.Float(left, y),
                    new Point2D.Float(right, y));
            rulings.add(1, ruling);
        }
        return rulings;
    }

    /**
     * Builds vertical rulings from the column ranges: the left and right edges of the bounds plus
     * the right end (position[1]) of each range but the last, whose place is taken by the right
     * edge. Inner rulings are inserted at index 1, so they appear in reverse order. For example,
     * columns ending at 150, 260 and 400 inside bounds 100–400 give rulings at 100, 260, 150 and
     * 400.
     */
    private static List<Ruling> getVerticalRulings(Rectangle miniBounds, List<TextRuling> verticalTextRulings) {
        List<Ruling> rulings = new ArrayList<>();
        float bottom = miniBounds.getBottom();
        float top = miniBounds.getTop();
        float left = miniBounds.getLeft();
        float right = miniBounds.getRight();
        Ruling ruling = new Ruling(
                new Point2D.Float(left, top),
                new Point2D.Float(left, bottom)
        );
        rulings.add(ruling);
        ruling = new Ruling(
                new Point2D.Float(right, top),
                new Point2D.Float(right, bottom)
        );
        rulings.add(ruling);
        for (int i = 0; i < verticalTextRulings.size() - 1; i++) {
            TextRuling verticalTextRuling = verticalTextRulings.get(i);
            right = verticalTextRuling.position[1];
            ruling = new Ruling(
                    new Point2D.Float(right, top),
                    new Point2D.Float(right, bottom)
            );
            rulings.add(1, ruling);
        }
        return rulings;
    }

    /**
     * Maps a lattice ExcelCell to a CellItem. The location's x is the row and y is the column, and
     * sizes count both ends, so a cell that starts and ends at (2, 3) has row and column size 1.
     * Unlike initCellItem, it copies the cell's rectangle without building a HexRectangle.
     */
    public static Function<ExcelCell, CellItem> excelCellToCellItem() {
        return excelCell -> {
            Location location = excelCell.getLocation();
            Point start = location.getStart();
            Point end = location.getEnd();
            CellItem cellItem = new CellItem();
            cellItem.setTextChunk(excelCell.getTextChunk());
            cellItem.setRowNo(start.getX());
            cellItem.setRowSize(end.getX() - start.getX() + 1);
            cellItem.setColNo(start.getY());
            cellItem.setColSize(end.getY() - start.getY() + 1);
            cellItem.setRectangle(excelCell.getRectangle());
            return cellItem;
        };
    }

    /**
     * 指定表格的单个字符平均宽度
     */
    public static float getAverageFontWidth(List<List<TextChunk>> rowTextChunks) {
        int count = 0;
        float totalWidth = 0;
        for (List<TextChunk> rowChunks : rowTextChunks) {
            for (TextChunk chunk : rowChunks) {
                count += chunk.getText().length();
                totalWidth += chunk.getWidth();
            }
        }
        // Total chunk width divided by total character count. For example, a 10-unit chunk "ab"
        // and an 18-unit chunk "cde" give 28 / 5 = 5.6. This is float division, so a table with no
        // characters yields NaN rather than an exception.
        return totalWidth / count;
    }

    /**
     * 投影在同一个X坐标上两个rectangle是否有交集
     */
    public static boolean isOverlapByX(Rectangle c1, Rectangle c2, float thred) {
        // A positive thred lets a gap up to that size still count as overlap, and a negative one
        // demands that much real overlap; touching edges count as overlap at 0. For example, a
        // right edge at 100 and a left edge at 101 overlap with thred 1, because 101 is not less
        // than 101.
        if (c1.getRight() + thred < c2.getLeft() ||
                c2.getRight() + thred < c1.getLeft()
        ) {
            return false;
        }
        return true;
    }

    /**
     * 投影在同一个Y坐标上两个rectangle是否有交集
     */
    public static boolean isOverLapByY(Rectangle c1, Rectangle c2, float thred) {
        // The same test on the vertical axis. With thred -1, as reMergeTextChunk uses it, the two
        // boxes must share at least one unit of height.
        if ((c1.getBottom() + thred) < c2.getTop() ||
                (c2.getBottom() + thred) < c1.getTop()) {
            return false;
        }
        return true;
    }

    /**
     * Pairwise exchange sort for one row, used at the start of reMergeLine: a chunk that overlaps
     * a later one horizontally is ordered by top, otherwise by left.
     */
    private static void sortTextChunk(List<TextChunk> textChunks) {
        for (int i = 0; i < textChunks.size(); i++) {
            for (int j = i + 1; j < textChunks.size(); j++) {
                if (isOverlapByX(textChunks.get(i), textChunks.get(j), 0.0f)) {
                    if (textChunks.get(i).getTop() > textChunks.get(j).getTop()) {
                        TextChunk tmpChunk = textChunks.get(i);
                        textChunks.set(i, textChunks.get(j));
                        textChunks.set(j, tmpChunk);
                    }
                } else {
                    if (textChunks.get(i).getLeft() > textChunks.get(j).getLeft()) {
                        TextChunk tmpChunk = textChunks.get(i);
                        textChunks.set(i, textChunks.get(j));
                        textChunks.set(j, tmpChunk);
                    }
                }
            }
        }
    }

    /**
     * Merges chunk2 into chunk1 in place: chunk1's element list gains chunk2's elements after its
     * own, and its box grows to the union of both. chunk2 is not changed, so callers remove it
     * from their own list.
     */
    public static void combineTextChunks(TextChunk chunk1, TextChunk chunk2) {
        List<TextElement> eles = chunk1.getTextElements();
        eles.addAll(chunk2.getTextElements());
        chunk1.setTextElements(eles);
        chunk1.setBottom(Math.max(chunk2.getBottom(), chunk1.getBottom()));
        chunk1.setTop(Math.min(chunk2.getTop(), chunk1.getTop()));
        chunk1.setRight(Math.max(chunk2.getRight(), chunk1.getRight()));
        chunk1.setLeft(Math.min(chunk2.getLeft(), chunk1.getLeft()));
    }

    /**
     * Returns false as soon as some chunk of the given row overlaps chunk1 horizontally and chunk2
     * vertically, and true when none does; an empty row gives true.
     */
    private static boolean hasDifferentOverlapChunk(TextChunk chunk1, TextChunk chunk2, List<TextChunk> chunks) {
        for (TextChunk tmp : chunks) {
            if (isOverlapByX(chunk1, tmp, 0.0f) && isOverLapByY(chunk2, tmp, 0.0f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins chunks within each row that belong together, in three passes: neighbouring fragments
     * that touch or nearly touch, unbalanced parenthesis pairs, and narrow gaps that no nearby row
     * confirms as a column boundary. Rows are edited in place, and page rulings veto merges across
     * drawn lines. Every merge steps the index back, so the grown chunk is compared with its new
     * neighbour.
     */
    private static void reMergeTextChunk(Page page, List<List<TextChunk>> rowTextChunks) {
        List<Ruling> hLines = page.getHorizontalRulings();
        for (int n = 0; n < rowTextChunks.size(); n++) {
            List<TextChunk> rowChunk = rowTextChunks.get(n);
            rowChunk.sort(CommonExtractor::compareTextchunkInLine);
            for (int i = 0; i < rowChunk.size() - 1; i++) {
                TextChunk current = rowChunk.get(i);
                TextChunk next = rowChunk.get(i + 1);
                // Skip when the pair, measured from current's top to next's bottom, spans more
                // than 1.5 heights of next's first element, i.e. the two chunks sit on different
                // text lines.
                if (next.getBottom() - current.getTop() > next.getTextElements().get(0).height * 1.5) {
                    continue;
                }
                if (TextElementUtil.isHLineBetweenTwoChunk(current, next, hLines)) {
                    continue;
                }
                // Skip when current's bottom, less one character height, is still below next's
                // first element; current has then wrapped below next.
                if (current.getBottom() - current.getTextElements().get(0).height > next.getTextElements().get(0).getBottom()) {
                    continue;
                }
                // Merge candidates either overlap by at least one unit vertically and within one
                // unit horizontally, or leave a positive gap below 0.3 of the wider maximum
                // character width. For example, maximum character widths 8 and 10 allow gaps under
                // 3.
                double width = Math.max(TextChunkUtil.getMaxCharWidth(current), TextChunkUtil.getMaxCharWidth(next));
                if ((isOverLapByY(current, next, -1.0f) && isOverlapByX(current, next, 1.0f)) ||
                        ((next.getLeft() - current.getRight() > 0) && (next.getLeft() - current.getRight() < 0.3 * width))) {
                    // 两个文本块高度略有偏差时，需要拼起来
                    if (current.getHeight() > next.getHeight() - 2 && isOverlapByX(current, next, 0) && current.getTop() > next.getTop() + 2) {
                        // When current sits more than 2 units lower than an overlapping next of
                        // similar height, current is merged into next, so the upper chunk's
                        // elements come first.
                        combineTextChunks(next, current);
                        rowChunk.remove(current);
                        --i;
                        continue;
                    }
                    boolean blBefore = false;
                    boolean blNext = false;
                    // The row above is consulted only from row 2 onward (n > 1), and the row below
                    // only when one exists; a neighbour that is not consulted leaves its flag
                    // false.
                    if (n > 1) {
                        blBefore = hasDifferentOverlapChunk(current, next, rowTextChunks.get(n - 1));
                    }
                    if (n < rowTextChunks.size() - 1) {
                        blNext = hasDifferentOverlapChunk(current, next, rowTextChunks.get(n + 1));
                    }
                    // Merge when current's text does not end in a character other than a colon,
                    // period or comma, when both texts are all-number, or when both flags are
                    // false, meaning every consulted neighbour row has a chunk overlapping current
                    // horizontally and next vertically.
                    if (!current.getText().matches(".*[^:.,]") ||
                            (current.getText().matches(RegexEnum.All_NUMBER.value) && next.getText().matches(RegexEnum.All_NUMBER.value)) ||
                            (!blBefore && !blNext)) {
                        combineTextChunks(current, next);
                        rowChunk.remove(next);
                        --i;
                        continue;
                    }
                }
            }

            // Parenthesis pass. A chunk with an unclosed "(" absorbs a following chunk that closes
            // it, provided the gap is under the width of next's first character. Because && binds
            // tighter than ||, a chunk that is exactly "(", or a next chunk that is exactly ")",
            // merges regardless of the gap.
            for (int i = 0; i < rowChunk.size() - 1; i++) {
                TextChunk current = rowChunk.get(i);
                TextChunk next = rowChunk.get(i + 1);

                if (current.getText().contains("(") && !current.getText().contains(")") &&
                        next.getText().contains(")") && !next.getText().contains("(") &&
                        (next.getLeft() - current.getRight() < next.getTextElements().get(0).width)
                        ||
                        current.getText().equals("(") ||
                        next.getText().equals(")")
                ) {
                    combineTextChunks(current, next);
                    rowChunk.remove(next);
                    --i;
                }
            }

            // 当前行不是第一行，且列数和上一行一样，这里就简单的过滤一下了
            boolean ignore = false;

            // The gap-based pass runs only for the first row and for rows whose chunk count
            // differs from the row above; rows matching their predecessor's count are left as they
            // are.
            if (n <= 0 || rowChunk.size() != rowTextChunks.get(n - 1).size()) {
                // If the next row has the same count and no chunk overlaps its counterpart at the
                // same index horizontally, this row is skipped as well.
                if (n < rowTextChunks.size() - 1 && rowChunk.size() == rowTextChunks.get(n + 1).size()) {
                    // 如果不重叠就可以不参与后续的计算
                    ignore = true;
                    for (int i = 0; i < rowChunk.size(); i++) {
                        TextChunk chunk = rowChunk.get(i);
                        TextChunk chunk1 = rowTextChunks.get(n + 1).get(i);
                        if (isOverlapByX(chunk, chunk1, 0)) ignore = false;
                    }
                    if (ignore) continue;
                }
                float totalSpan = 0;
                int spanCount = 0;
                for (int i = 0; i < rowChunk.size() - 1; i++) {
                    float span = rowChunk.get(i + 1).getLeft() - rowChunk.get(i).getRight();
                    if (span > 0) {
                        totalSpan += span;
                        spanCount++;
                    }
                }
                // The average covers positive gaps only. With no positive gap this is 0/0 = NaN;
                // every comparison against NaN is false, so nothing in the row merges.
                float averangeSpan = totalSpan / spanCount;

                List<Ruling> vLines = page.getVerticalRulings();
                for (int i = 0; i < rowChunk.size() - 1; i++) {

                    // 跳过高度明显超过单个字符的文本块（多行合并而成）
                    if (rowChunk.get(i + 1).getHeight() / rowChunk.get(i + 1).getTextElements().get(0).getHeight() >= 1.9 || rowChunk.get(i).getHeight() / rowChunk.get(i).getTextElements().get(0).getHeight() >= 1.9) {
                        continue;
                    }

                    float span = rowChunk.get(i + 1).getLeft() - rowChunk.get(i).getRight();
                    if (TextElementUtil.isVLineBetween(rowChunk.get(i + 1).getTextElements().get(0), vLines, rowChunk.get(i))) continue;
                    // The threshold is 0.6 of the wider of the two characters facing the gap. For
                    // example, widths 6 and 8 give 4.8, so with an average gap of 20 a gap of 3
                    // qualifies (under 6 and under 4.8) but a gap of 5 does not.
                    double threhold =
                            Math.max(
                                    rowChunk.get(i).getTextElements().get(rowChunk.get(i).getTextElements().size() - 1).getWidth(),
                                    rowChunk.get(i + 1).getTextElements().get(0).getWidth()
                            ) * 0.6;
                    if (span < averangeSpan * 0.3f && span < threhold && span > 0) {
                        if (TextElementUtil.isVLineBetweenTwoChunk(rowChunk.get(i), rowChunk.get(i + 1), vLines)) {
                            continue;
                        }

                        ignore = false;
                        // 尝试判断是否上下两行都是没切分开的
                        boolean condition = false;
                        // Looks at rows n-3 to n+2 for a column boundary between the pair. Each
                        // neighbour row with fewer than two chunks cannot show one, and it extends
                        // the window one row further down.
                        for (int k = -3, tmpThrehold = 3; k < tmpThrehold; k++) {
                            if (k == 0) continue;
                            int index = n + k;
                            if (index < 0 || index > rowTextChunks.size() - 1) continue;
                            List<TextChunk> neiborChunk = rowTextChunks.get(index);
                            if (neiborChunk.size() < 2) {
                                ++tmpThrehold;
                                continue;
                            }
                            if (neiborChunk == null) continue;
                            TextChunk chunk1 = rowChunk.get(i);
                            // If either chunk ends with "-", every neighbour is skipped and the
                            // pair is merged.
                            if (chunk1.getText().endsWith("-")) {
                                condition = true;
                            }

                            TextChunk chunk2 = rowChunk.get(i + 1);
                            if (chunk2.getText().endsWith("-")) {
                                condition = true;
                            }
                            if (condition) {
                                continue;
                            }
                            // A neighbour row proves a boundary when one of its chunks overlaps
                            // only current and a different one overlaps only next. A chunk
                            // overlapping both, or a second chunk over the same side, ends the
                            // scan of that row without proof.
                            TextChunk overlapChunk1 = null, overlapChunk2 = null;
                            for (TextChunk chunk : neiborChunk) {
                                boolean isOverlap1 = isOverlapByX(chunk1, chunk, 0.0F);
                                boolean isOverlap2 = isOverlapByX(chunk2, chunk, 0.0F);
                                if (isOverlap1 && isOverlap2) {
                                    break;
                                }
                                if (isOverlap1) {
                                    if (null == overlapChunk1) {
                                        overlapChunk1 = chunk;
                                    } else {
                                        break;
                                    }
                                } else if (isOverlap2) {
                                    if (null == overlapChunk2) {
                                        overlapChunk2 = chunk;
                                    } else {
                                        break;
                                    }
                                }

                            }
                            if (overlapChunk1 == null || overlapChunk2 == null) {
                                continue;
                            }
                            // A row with separate columns under the pair was found, so the pair
                            // stays split.
                            ignore = true;
                            break;

                        }
                        if (ignore) continue;
                        combineTextChunks(rowChunk.get(i), rowChunk.get(i + 1));
                        rowChunk.remove(i + 1);
                        --i;
                    }
                }
            }
        }

    }

    /**
     * 清楚脏数据---- 目前主要是 "-"
     */
    private static void clearDirtyText(List<TextChunk> chunks) {
        // Removes dirty text. A lone "-" followed within 2 units by another chunk takes that chunk
        // in, so the sign stays in front of it. Any chunk made only of more than five '-'
        // characters is dropped, since such a run is a drawn rule rather than data.
        for (int i = 0; i < chunks.size(); i++) {
            String str = chunks.get(i).getText();
            float span;
            if (str.equals("-")) {
                // For example, a "-" ending at x 50 followed by a chunk starting at 51.5 (gap 1.5)
                // is merged; a gap of 0, or of 2 or more, keeps them apart.
                if (i + 1 < chunks.size() && (span = chunks.get(i + 1).getLeft() - chunks.get(i).getRight()) > 0 && span < 2) {
                    combineTextChunks(chunks.get(i), chunks.get(i + 1));
                    chunks.remove(i + 1);
                    --i;
                    continue;
                }
            }
            // The run of "-" is counted only if the whole text consists of them, since the first
            // other character resets the count to 0. For example, six dashes are removed, while
            // five dashes, or six dashes followed by a letter, are kept.
            int count = 0;
            for (int k = 0; k < str.length(); k++) {
                if (str.charAt(k) == '-') {
                    count++;
                } else {
                    count = 0;
                    break;
                }
            }
            if (count > 5) {
                chunks.remove(i);
                --i;
            }

        }
    }

    /**
     * Splits chunks that were joined across column gaps, in up to three passes that rewrite the
     * list in place. Unusually wide chunks are cut at a wide element gap or between ")" and "(".
     * Chunks are cut at a space element whose neighbours show a boundary. In liushui mode, chunks
     * are also cut at a gap much larger than their average. Each cut replaces the chunk with its
     * two halves and steps back, so both halves are examined again.
     */
    private static void splitTextChunk(List<TextChunk> textChunks, ExtractConfig config) {
        // 字符数比较少，但是内容很宽,可能其间的textElement合并后没有分割开
        for (int i = 0; i < textChunks.size(); i++) {
            TextChunk chunk = textChunks.get(i);
            if (chunk.getTextElements().size() >= 2) {
                String str = chunk.getText();
                // Average width per character. The chunk is examined when this exceeds five times
                // its first element's width; for example, 2 characters over 62 units with a 6-unit
                // first element give 31 > 30.
                double charWidth = chunk.getWidth() / str.length();
                if (charWidth > 5 * chunk.getTextElements().get(0).getWidth() || str.contains(")(")) {
                    List<TextElement> elements = chunk.getTextElements();
                    // 遍历所有的TextElement
                    for (int j = 0; j < elements.size() - 1; j++) {
                        // 分割 按距离的
                        if ((j == (elements.size() - 2)) ||
                                (!(elements.get(j + 1).getRight() - elements.get(j).getLeft() > charWidth) || chunk.getText().contains(")(")) &&
                                        !(elements.get(j).getText().equals(")") && elements.get(j + 1).getText().equals("("))
                        ) {
                            // A pair is a cut point when it is ")" followed by "(", or, when the
                            // text contains no ")(", when the span from this element's left edge
                            // to the next one's right edge exceeds the average character width.
                            // The last pair is never a cut point, so the right half keeps at least
                            // two elements.
                            continue;
                        }
                        // The halves are built on subList views of the chunk's element list.
                        List<TextElement> n1 = elements.subList(0, j + 1);
                        List<TextElement> n2 = elements.subList(j + 1, elements.size());
                        TextChunk c1 = new TextChunk(n1);
                        TextChunk c2 = new TextChunk(n2);
                        textChunks.remove(i);
                        textChunks.add(i, c1);
                        textChunks.add(i + 1, c2);
                        --i;
                        break;
                    }
                }
            }
        }


        // 将大于空格宽度的数据拆分出来 例如：a b c d e 对每个数据之间的空格是否都是分割符进行判断，如果是的话进行拆分
        for (int i = 0; i < textChunks.size(); i++) {
            TextChunk chunk = textChunks.get(i);
            String str = chunk.getText();
            // Space pass. Only space elements strictly inside the chunk are candidates; strs is
            // the text split on every space with empty pieces kept, and only its first two pieces
            // are tested.
            if (str.contains(" ") && str.length() > 1) {
                String[] strs = str.split(" ", -1);
                List<TextElement> elements = chunk.getTextElements();
                // 遍历所有的TextElement
                for (int j = 1; j < elements.size() - 1; j++) {
                    if (!elements.get(j).getText().equals(" ")) {
                        continue;
                    }
                    // 分割
                    // 对应的值要会之间有值，要么左边为汉字，对应的右边也要为汉字
                    String str1 = elements.get(j - 1).getText();
                    String str2 = elements.get(j + 1).getText();
                    // Cut at the space when it separates ")" and "(", when the first or second
                    // space-separated piece matches BAOLIU2, or when the character before it is
                    // CJK, "）" or "%" and the character after it is CJK. The space element itself
                    // goes into neither half.
                    if ((str1.equals(")") && str2.equals("(")) ||
                            (strs[0].matches(RegSpecialSplit.BAOLIU2.value)) ||
                            (strs[1].matches(RegSpecialSplit.BAOLIU2.value)) ||
                            ((('\u4e00' <= str1.charAt(0) && str1.charAt(0) <= '\u9fa5') || (str1.equals("）")) || (str1.equals("%"))) &&
                                    ('\u4e00' <= str2.charAt(0) && str2.charAt(0) <= '\u9fa5'))
                    )
                    {
                        List<TextElement> n1 = elements.subList(0, j);
                        List<TextElement> n2 = elements.subList(j + 1, elements.size());
                        TextChunk c1 = new TextChunk(n1);
                        TextChunk c2 = new TextChunk(n2);
                        textChunks.remove(i);
                        textChunks.add(i, c1);
                        textChunks.add(i + 1, c2);
                        --i;
                        break;
                    }
                }
            }
        }

        // Liushui pass over the element gaps of every chunk.
        if (config.isLiushui()) {
            for (int i = 0; i < textChunks.size(); i++) {
                TextChunk chunk = textChunks.get(i);
                List<TextElement> elements = chunk.getTextElements();
                float totalSpan = 0;
                for (int j = 0; j < elements.size() - 1; j++) {
                    TextElement currentEle = elements.get(j);
                    TextElement nextEle = elements.get(j + 1);
                    totalSpan += (nextEle.getLeft() - currentEle.getRight());
                }
                // The sum of element gaps is divided by the element count, not the gap count;
                // overlapping elements can make the sum negative.
                float averangeSpan = totalSpan / elements.size();
                for (int j = 0; j < elements.size() - 1; j++) {
                    TextElement currentEle = elements.get(j);
                    TextElement nextEle = elements.get(j + 1);
                    // 在同一行，并且下一个的字符是 年，那么不能分开
                    if (isOverLapByY(currentEle, nextEle, 0) && nextEle.getText().equals("年") && nextEle.getLeft() - currentEle.getRight() < nextEle.getWidth())
                        continue;
                    float span = nextEle.getLeft() - currentEle.getRight();

                    // Cut when the gaps sum to a negative value and this gap exceeds 1.5, or when
                    // they sum to a positive value and this gap exceeds both five times the
                    // average and 0.5, unless both elements are digits or "-". For example, six
                    // elements with gaps 0.2, 0.2, 0.2, 0.2 and 8 average 8.8 / 6 ≈ 1.47, so the
                    // 8-unit gap (over 7.3) is cut.
                    if ((totalSpan < 0 && span > 1.5) || (totalSpan > 0 && span > averangeSpan * 5 && span > 0.5 && (!currentEle.getText().matches("[0-9\\-]") || !nextEle.getText().matches("[0-9\\-]")))) {
                        List<TextElement> n1 = elements.subList(0, j + 1);
                        List<TextElement> n2 = elements.subList(j + 1, elements.size());
                        TextChunk c1 = new TextChunk(n1);
                        TextChunk c2 = new TextChunk(n2);
                        textChunks.remove(i);
                        textChunks.add(i, c1);
                        textChunks.add(i + 1, c2);
                        --i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Widens the boxes of a few punctuation patterns, so later overlap and column tests reach past
     * the glyph. A lone "-" grows left by half its width, a trailing "." adds the last element's
     * width on the right, and a leading "/" grows left by 1.5 character widths, and right as well
     * when the text also ends with "/". For example, a "/5/" chunk at 100–120 with a 4-unit first
     * element becomes 94–126.
     */
    private static void resizeChunkSize(List<TextChunk> textChunks) {
        for (TextChunk chunk : textChunks) {
            if (chunk.getText().equals("-")) {
                chunk.setLeft(chunk.getLeft() - (float) (chunk.getWidth() * 0.5));
            }

            if (chunk.getText().endsWith(".")) {
                chunk.setRight(chunk.getRight() +
                        chunk.getTextElements().get(chunk.getTextElements().size() - 1).width
                );

            }
            if (chunk.getText().startsWith("/")) {
                float width = chunk.getTextElements().get(0).width;
                chunk.setLeft(chunk.getLeft() - (float) (width * 1.5));
                if (chunk.getText().endsWith("/")) {
                    chunk.setRight(chunk.getRight() + (float) (width * 1.5));
                }
            }
        }
    }

    /**
     * Sorts lines by top and folds each following line into the current one while their vertical
     * overlap ratio exceeds 0.8, so a chain of such lines ends up as one.
     */
    public static void mergeLines(List<Line> lines) {
        lines.sort(Comparator.comparing(Line::getTop));
        for (int i = 0; i < lines.size() - 1; i++) {
            Line current = lines.get(i);
            Line next = lines.get(i + 1);
            if (TextElementUtil.verticalTextOverlapRatio(current, next) > 0.8) {
                current.getTextElements().addAll(next.getTextElements());
                lines.remove(next);
                --i;
            }
        }
    }

    /**
     * Two passes over neighbouring chunks in list order; each requires a vertical overlap ratio of
     * at least 0.8 and no vertical ruling between the pair. The first merges gaps up to 3 units,
     * or overlapping chunks where next reaches further right. The second merges gaps under 5 when
     * the joined text matches NORMAL_DATE, so pieces 4 units apart merge only if together they
     * form a date.
     */
    private static void mergeTooCloseText(Page page, List<TextChunk> textChunks) {
        List<Ruling> vLines = page.getVerticalRulings();
        for (int i = 0; i < textChunks.size() - 1; i++) {
            TextChunk current = textChunks.get(i);
            TextChunk next = textChunks.get(i + 1);
            if (TextElementUtil.verticalTextOverlapRatio(current, next) < 0.8) continue;
            if (TextElementUtil.isVLineBetweenTwoChunk(current, next, vLines)) continue;
            float span = next.getLeft() - current.getRight();
            if ((span > 0 && span <= 3) || (span < 0 && current.getRight() < next.getRight())) {
                combineTextChunks(current, next);
                textChunks.remove(next);
                --i;
            }
        }
        for (int i = 0; i < textChunks.size() - 1; i++) {
            TextChunk current = textChunks.get(i);
            TextChunk next = textChunks.get(i + 1);
            if (TextElementUtil.verticalTextOverlapRatio(current, next) < 0.8) continue;
            if (TextElementUtil.isVLineBetweenTwoChunk(current, next, vLines)) continue;
            float span = next.getLeft() - current.getRight();
            if (span > 0 && span < 5 &&
                    (current.getText() + next.getText()).matches(RegexEnum.NORMAL_DATE.value)) {
                combineTextChunks(current, next);
                textChunks.remove(next);
                --i;
            }
        }
    }

    /**
     * Re-joins chunks by their order in the PDF content stream rather than by position, tracking
     * the highest top and lowest bottom seen so far (maxTop, maxBottom). A chunk that the stream
     * places after text it sits beside or above is merged into the chunk before it, unless a
     * ruling separates them.
     */
    private static void mergeTextChunkByPdfSequence(Page page, List<TextChunk> textChunks,SpecialLiushui specialLiushui) {
        float maxTop = -1;
        float maxBottom = -1;
        List<Ruling> hLines = page.getHorizontalRulings();
        List<Ruling> vLines = page.getVerticalRulings();
        for (int i = 0; i < textChunks.size() - 1; i++) {
            TextChunk current = textChunks.get(i);
            TextChunk next = textChunks.get(i + 1);
            // 分一个缓冲地带
            if (!((next.getRight() < current.getLeft() && current.getLeft() - next.getRight() > 20) ||
                    (next.getTop() - current.getBottom() > next.getHeight() * 2))) {
                // Pairs that share neither a horizontal nor a vertical extent, or that have no
                // third chunk after them, are left alone.
                if (!(isOverlapByX(current, next, 0) || isOverLapByY(current, next, 0))) continue;
                if (i + 2 >= textChunks.size()) continue;
                TextChunk nextTwo = textChunks.get(i + 2);
                // A third chunk more than 200 units above next is not considered.
                if (next.getTop() - nextTwo.getTop() > 200) continue;
                if (isOverlapByX(current, nextTwo, 0) || isOverlapByX(current, next, 0)) {
                    if (nextTwo.getRight() < current.getLeft() && current.getLeft() - nextTwo.getRight() > 3)
                        continue;
                    // A third chunk on next's line whose right edge ends less than 0.8 of its
                    // first character width past next's left edge is merged into next.
                    if (isOverLapByY(next, nextTwo, 0) &&
                            nextTwo.getRight() - next.getLeft() < nextTwo.getTextElements().get(0).getWidth() * 0.8 &&
                            nextTwo.getRight() - next.getLeft() > 0
                    ) {
                        combineTextChunks(next, nextTwo);
                        textChunks.remove(nextTwo);
                        --i;
                        continue;
                    }

                }
                if ( !(isOverlapByX(current, nextTwo, -1) && (nextTwo.getLeft() - next.getRight() > 5))
                )
                {
                    maxBottom = Math.max(current.getBottom(), maxBottom);
                    continue;
                }
                continue;
            }
        }
        // maxBottom from the first pass is discarded; the second pass starts with no content seen.
        maxBottom = -1;
        for (int i = 0; i < textChunks.size() - 1; i++) {
            TextChunk current = textChunks.get(i);
            TextChunk next = textChunks.get(i + 1);
            // A following chunk that ends more than 20 units left of current marks a jump back in
            // the stream; current only updates the extremes.
            if ((next.getRight() < current.getLeft() && current.getLeft() - next.getRight() > 20)) {
                // 可能后面section表的标题数据会在前面
                if (maxTop < current.getTop()) {
                    maxTop = current.getTop();
                }
                if (maxBottom < current.getBottom()) {
                    maxBottom = current.getBottom();
                }
                continue;
            }

            // A drawn horizontal ruling between the pair, or a single-element chunk on either
            // side, likewise only updates the extremes with current.
            if (TextElementUtil.isHLineBetweenTwoChunk(current, next, hLines)) {
                if (maxTop < current.getTop()) {
                    maxTop = current.getTop();
                }
                if (maxBottom < current.getBottom()) {
                    maxBottom = current.getBottom();
                }
                continue;
            }
            if (current.getTextElements().size() == 1 || next.getTextElements().size() == 1) {
                if (maxTop < current.getTop()) {
                    maxTop = current.getTop();
                }
                if (maxBottom < current.getBottom()) {
                    maxBottom = current.getBottom();
                }
                continue;
            }
            // The else branch handles a pair on one line (bottoms within 5, vertically
            // overlapping, gap under next's first character width) while current is more than its
            // own height above maxBottom. It merges them unless a vertical ruling lies between.
            if (!(maxBottom - current.getBottom() > current.getHeight() &&
                    (next.getLeft() - current.getRight()) < next.getTextElements().get(0).getWidth() &&
                    Math.abs((current.getBottom() - next.getBottom())) < 5 &&
                    isOverLapByY(current, next, 0))) {
                // 我们对数据有坐标要求，会修正坐标，但是底部和顶部的数据并没有修正，因此底部的一些数据并没有和表格和数据合并在一起
                // 这里直接合并进来
                if (isOverLapByY(current, next, 0)) {
                    // Chunks at least two text lines tall are not merged sideways.
                    if ((current.getHeight() / current.getTextElements().get(0).getHeight()) >= 2 ||
                            (next.getHeight() / next.getTextElements().get(0).getHeight()) >= 2) {
                        if (maxTop < current.getTop()) {
                            maxTop = current.getTop();
                        }
                        if (maxBottom < current.getBottom()) {
                            maxBottom = current.getBottom();
                        }
                        continue;
                    }
                    if (
                            (next.getLeft() - current.getRight() < 2.5) && next.getHeight() < current.getHeight() * 0.65 &&
                                    (current.getHeight() / next.getHeight() < 1.5)
                    ) {
                        float span = 0;
                        if (current.getRight() < next.getLeft()) {
                            span = next.getLeft() - current.getRight();
                        } else if (next.getRight() < current.getLeft()) {
                            span = current.getLeft() - next.getRight();
                        }
                        if (span > 10) continue;
                        // 这种情况是两行数据，如果强制合并的话，可能会导致太多字符粘连再一起不能清晰的分开
                        if (current.getText().matches("[0-9\\\\() ,.-]*") &&
                                next.getText().matches("[0-9\\\\() ,.-]*") && current.getText().contains(".") && next.getText().contains(".")) {
                            return;
                        }
                        combineTextChunks(current, next);
                        textChunks.remove(i + 1);
                        --i;
                        continue;
                    }
                }

                // When next overlaps current horizontally (within 0.8) or lies to its left, and
                // next's first element ends no lower than maxBottom + 5 and less than 100 units
                // above it, next sits back inside content already seen and is merged into current.
                if (isOverlapByX(current, next, 0.8f) || next.getRight() < current.getLeft()) {
                    if ((maxBottom + 5 > next.getTextElements().get(0).getBottom()) &&
                            (maxBottom - next.getTextElements().get(0).getBottom()) < 100) {
                        if (TextElementUtil.isVLineBetweenTwoChunk(next, current, vLines)) {
                            continue;
                        }
                        combineTextChunks(current, next);
                        textChunks.remove(i + 1);
                        --i;
                        if (maxTop < next.getTop()) {
                            maxTop = next.getTop();
                        }
                        if (maxBottom < next.getBottom()) {
                            maxBottom = next.getBottom();
                        }
                        continue;
                    } else {
                        if (maxTop < next.getTop()) {
                            maxTop = next.getTop();
                        }
                        if (maxBottom < next.getBottom()) {
                            maxBottom = next.getBottom();
                        }
                    }
                    // When next is more than two of its heights below current, the look-ahead is
                    // not tried.
                    if (next.getTop() - current.getBottom() > 2 * next.getHeight()) {
                        continue;
                    }
                    // 考虑到抽取后的数据可能顺序不对，这里查看这个一个数据是否有左下或者右下
                    for (int j = i + 1; j < textChunks.size(); j++) {
                        // Look-ahead over the following chunks j = i+2 to i+9. If one starts more
                        // than 3 and at most 100 units above next, next is merged into current,
                        // unless next is "-", both are decimal numbers, or current is an amount
                        // with two decimals followed by more text. For isXingquan documents, pairs
                        // more than 100 units apart vertically are excluded.
                        if (j == i + 1) continue;
                        if (j >= i + 10) break;
                        if ((textChunks.get(j).getTextElements().get(0).getTop() < (next.getTop() - 3)) && (next.getTop() - textChunks.get(j).getTextElements().get(0).getTop() <= 100) &&
                                // 有些数据有可能下一行的左边会到上一行
                                !(specialLiushui.isXingquan && Math.abs(current.getTop() - next.getTop()) > 100)
                        ) {
                            if (next.getText().equals("-") ||
                                    (current.getText().matches("[0-9\\\\() ,.-]*") && next.getText().matches("[0-9\\\\() ,.-]*") && current.getText().contains(".") && next.getText().contains("."))
                                    ||
                                    current.getText().matches("[0-9\\,]*\\.[0-9]{2,2}.{1,}") // 后面有其他数据的不能合并
                            ) break;
                            combineTextChunks(current, next);
                            textChunks.remove(i + 1);
                            --i;
                            break;


                        }
                    }
                }
                // After the look-ahead merge at i = 0 the index is -1. Skipping here keeps the
                // extremes from being updated at that point, and the loop increment brings the
                // index back to 0.
                if (i < 0) continue;
                if (maxTop < next.getTop()) {
                    maxTop = next.getTop();
                }
                if (maxBottom < next.getBottom()) {
                    maxBottom = next.getBottom();
                }
            } else {
                if (TextElementUtil.isVLineBetweenTwoChunk(current, next, vLines)) {
                    if (maxTop < current.getTop()) {
                        maxTop = current.getTop();
                    }
                    if (maxBottom < current.getBottom()) {
                        maxBottom = current.getBottom();
                    }
                } else {
                    combineTextChunks(current, next);
                    textChunks.remove(i + 1);
                    --i;
                    if (maxTop < next.getTop()) {
                        maxTop = next.getTop();
                    }
                    if (maxBottom < next.getBottom()) {
                        maxBottom = next.getBottom();
                    }
                }
            }
        }
    }
    /**
     * Cleans row structure in four passes, editing rowTextChunks in place. Short neighbours in a
     * row are joined when other rows show a chunk spanning both. A lone chunk left of the previous
     * row is pulled into that row. A lone chunk under the previous row's last column is attached
     * to the nearer of the rows above and below. Stacked chunks at the same top that overlap
     * horizontally are joined.
     */
    private static void reMergeLine(Page page, List<List<TextChunk>> rowTextChunks, ExtractConfig config) {
        // 处理 t1, t2 t3 对齐的情况
        for (int i = 0; i < rowTextChunks.size(); i++) {
            List<TextChunk> rowChunk = rowTextChunks.get(i);
            // 按坐标进行排序
            sortTextChunk(rowChunk);
            for (int j = 0; j < rowChunk.size() - 1; j++) {
                TextChunk currentChunk = rowChunk.get(j);
                TextChunk nextChunk = rowChunk.get(j + 1);
                // Only pairs where at least one side is a single element are candidates, and a
                // following "-" is never joined here.
                if (currentChunk.getTextElements().size() > 1 && nextChunk.getTextElements().size() > 1) {
                    continue;
                }
                if (Objects.equals(nextChunk.getText(), "-")) {
                    continue;
                }
                // A pair whose joined text matches SPECIAL_WORD is merged into current without
                // further checks.
                if ((currentChunk.getText() + nextChunk.getText()).matches(RegexEnum.SPECIAL_WORD.value)) {
                    combineTextChunks(currentChunk, nextChunk);
                    rowChunk.remove(nextChunk);
                    --j;
                    continue;
                }

                // A single-character chunk more than 2.5 of its character widths away from its
                // neighbour is left apart.
                if ((currentChunk.getText().length() == 1 &&
                        nextChunk.getLeft() - currentChunk.getRight() > currentChunk.getTextElements().get(0).getWidth() * 2.5) ||
                        (nextChunk.getText().length() == 1 &&
                                nextChunk.getLeft() - currentChunk.getRight() > nextChunk.getTextElements().get(0).getWidth() * 2.5)
                ) continue;
                // count tallies rows that contain a chunk spanning both. The first pair in a row
                // starts at 2, so one confirming row is enough there (2 + 1 > 2), while later
                // pairs need three.
                int count = 0;
                if (j == 0) {
                    count = 2;
                }
                // Outside liushui only rows from the current one downward are scanned; liushui
                // scans all rows.
                int index = 0;
                // 这里修改的目的是为了流水兼容
                if (!config.isLiushui()) {
                    index = i;
                }
                for (int m = index; m < rowTextChunks.size(); m++) {
                    if (m == i) continue;
                    List<TextChunk> tmpRowChunk = rowTextChunks.get(m);
                    for (int n = 0; n < tmpRowChunk.size(); n++) {
                        TextChunk tmpChunk = tmpRowChunk.get(n);
                        if (isOverlapByX(currentChunk, tmpChunk, 0)
                                && isOverlapByX(nextChunk, tmpChunk, 0)) {
                            ++count;
                            break;
                        }
                    }
                    // Outside liushui, a scanned row that confirms nothing while count is still 0
                    // moves on without the single-character test below.
                    if (!config.isLiushui() && count == 0) {
                        continue;
                    }

                    boolean shouldCombine = false;
                    // Two single-element chunks holding different CJK characters are merged
                    // without needing count > 2.
                    if (currentChunk.getTextElements().size() == 1 &&
                            nextChunk.getTextElements().size() == 1) {
                        String str1 = currentChunk.getText();
                        String str2 = nextChunk.getText();
                        // 规范两侧都是由中文，而且不是相等的字符
                        if ('\u4e00' <= str1.charAt(0) && str1.charAt(0) <= '\u9fa5' &&
                                '\u4e00' <= str2.charAt(0) && str2.charAt(0) <= '\u9fa5' &&
                                !str1.equals(str2)
                        ) shouldCombine = true;
                    }
                    if (count > 2 || shouldCombine) {
                        // Unlike combineTextChunks, the merged chunk is a new TextChunk built from
                        // a copied element list, and it replaces current in the row.
                        List<TextElement> textElements = new ArrayList<>(currentChunk.getTextElements());
                        textElements.addAll(nextChunk.getTextElements());
                        TextChunk resultChunk = new TextChunk(textElements);
                        rowChunk.set(j, resultChunk);
                        rowChunk.remove(j + 1);
                        --j;
                        break;
                    }
                }
            }
        }

        // 第一个数据多了一行，需要对数据进行调整
        for (int i = 1; i < rowTextChunks.size(); i++) {
            // Second pass. A one-chunk row is prepended to the previous row when it lies entirely
            // left of that row's first chunk, starts less than its own height below it, and is
            // either the last row or more than two character widths away from the next row's first
            // chunk.
            List<TextChunk> rowChunk = rowTextChunks.get(i);
            if (rowChunk.size() != 1) {
                continue;
            }
            TextChunk chunk = rowChunk.get(0);
            // 当前行位于上一行首个文本块的左侧
            if ((chunk.getRight() < rowTextChunks.get(i - 1).get(0).getLeft()) &&
                    (chunk.getTop() - rowTextChunks.get(i - 1).get(0).getBottom() < chunk.getHeight()) &&
                    (i + 1 == rowTextChunks.size() || rowTextChunks.get(i + 1).get(0).getLeft() - chunk.getRight() > chunk.getTextElements().get(0).getWidth() * 2)
            ) {
                rowTextChunks.get(i - 1).add(0, chunk);
                rowTextChunks.remove(i);
                --i;
                continue;
            }
        }

        // 可能数据结构为
        /*
        1 2 3 4 5 6 7
           a
           b
         */
        // 对于这种数据，要么全部合并起来，要么把ab拆出来独立做成一行
        // 第二种方案是可以解决现在的问题的
        List<Ruling> hLines = page.getHorizontalRulings();
        // Third pass, for a one-chunk row under the last column of a row with at least two chunks:
        // it overlaps that last chunk horizontally but not the second-last, no horizontal ruling
        // lies between, and the gap is at most its height.
        for (int i = 1; i < rowTextChunks.size(); i++) {
            List<TextChunk> rowChunk = rowTextChunks.get(i);
            if (rowChunk.size() != 1) {
                continue;
            }
            TextChunk chunk = rowChunk.get(0);
            List<TextChunk> lastChunks = rowTextChunks.get(i - 1);
            if (lastChunks.size() < 2) continue;
            if (isOverlapByX(chunk, lastChunks.get(lastChunks.size() - 1), 0) &&
                    !TextElementUtil.isHLineBetweenTwoChunk(lastChunks.get(lastChunks.size() - 1), chunk, hLines) && !isOverlapByX(chunk, lastChunks.get(lastChunks.size() - 2), 0)) {
                float span = chunk.getTop() - lastChunks.get(lastChunks.size() - 1).getBottom();
                if (span > chunk.getHeight()) continue;
                TextChunk tmpChunk = lastChunks.get(lastChunks.size() - 1);
                TextChunk nextTmpChunk = null;
                if (i < rowTextChunks.size() - 1) {
                    List<TextChunk> chunks = rowTextChunks.get(i + 1);
                    nextTmpChunk = rowTextChunks.get(i + 1).get(chunks.size() - 1);
                    if (!isOverlapByX(nextTmpChunk, chunk, 0)) {
                        nextTmpChunk = null;
                    }
                }
                // With no matching chunk in the row below, the lone chunk joins the last chunk
                // above; the containsAll test keeps elements from being added twice.
                if (nextTmpChunk == null) {
                    // 上面当检测到lastChunks.get(lastChunks.size() - 2)就continue了
                    if (!tmpChunk.getTextElements().containsAll(chunk.getTextElements())) {
                        combineTextChunks(tmpChunk, chunk);
                        rowTextChunks.remove(i);
                        --i;
                    }

                } else {
                    // Attach to whichever neighbour is closer by more than 0.5 units; in liushui
                    // the upper one wins whenever it is closer at all, and the lower one
                    // otherwise, ties included. For example, gaps of 2 above and 3 below go up, 3
                    // and 2.3 go down, and 3 and 2.8 stay unless in liushui.
                    float span1 = chunk.getTop() - tmpChunk.getBottom();
                    float span2 = nextTmpChunk.getTop() - chunk.getBottom();
                    if ((span1 < span2 && span2 - span1 > 0.5) ||
                            (config.isLiushui() && chunk.getTop() - tmpChunk.getBottom() < nextTmpChunk.getTop() - chunk.getBottom())
                    ) {
                        if (!tmpChunk.getTextElements().containsAll(chunk.getTextElements())) {
                            combineTextChunks(tmpChunk, chunk);
                            rowTextChunks.remove(i);
                            --i;
                        }
                    } else if (span1 - span2 > 0.5 || config.isLiushui()) {
                        if (!nextTmpChunk.getTextElements().containsAll(chunk.getTextElements())) {
                            combineTextChunks(chunk, nextTmpChunk);
                            // Merging down keeps the lone chunk object, grown by the lower chunk,
                            // and puts it in the lower row's last slot.
                            rowTextChunks.get(i + 1).set(rowTextChunks.get(i + 1).size() - 1, chunk);
                            rowTextChunks.remove(i);
                            --i;
                        }
                    }

                }
            }
        }


        // 将Y坐标基本一致的字符进行合并
        for (List<TextChunk> rowTextChunk : rowTextChunks) {
            // Fourth pass. Each row is sorted by left; neighbours whose tops are within 2 units,
            // which are not a text line apart and which overlap horizontally are joined, the upper
            // one first.
            rowTextChunk.sort(Comparator.comparing(TextChunk::getLeft));
            // 将y坐标基本一致 x坐标挨的很近的合并起来
            for (int i = 0; i < rowTextChunk.size() - 1; i++) {
                TextChunk current = rowTextChunk.get(i);
                TextChunk next = rowTextChunk.get(i + 1);
                if (current.getBottom() - current.getTextElements().get(0).height > next.getTextElements().get(0).getBottom()) {
                    continue;
                }
                if (next.getBottom() - next.getTextElements().get(0).height > current.getTextElements().get(0).getBottom()) {
                    continue;
                }
                if (Math.abs(current.getTop() - next.getTop()) > 2) {
                    continue;
                }
                if (isOverlapByX(current, next, 0)) {

                    // 当前列和下一个列是否有交集
                    // 1 2 3
                    // a b c
                    // d e f g h
                    // 这种情况d,e,f,g,h都和下一列有交集无法合并
                    if (i + 2 < rowTextChunk.size()) {
                        // The pair is left alone when a third chunk shows a column layout by
                        // overlapping one of the pair horizontally and the other vertically; the
                        // index then jumps past next.
                        TextChunk tmpChunk = rowTextChunk.get(i + 2);
                        if (isOverlapByX(current, tmpChunk, 0) && isOverLapByY(next, tmpChunk, 0)) {
                            i++;
                            continue;
                        }
                        if (isOverlapByX(next, tmpChunk, 0) && isOverLapByY(current, tmpChunk, 0)) {
                            i++;
                            continue;
                        }
                    }
                    if (current.getTop() > next.getTop()) {
                        TextChunk tmp = current;
                        current = next;
                        next = tmp;
                    }
                    List<TextElement> textElements = new ArrayList<>(current.getTextElements());
                    textElements.addAll(next.getTextElements());

                    TextChunk resultChunk = new TextChunk(textElements);
                    rowTextChunk.set(i, resultChunk);
                    rowTextChunk.remove(i + 1);
                    --i;
                }
            }
        }
    }

    /**
     * Last merge step for general tables. A pair closer than 1.8 average character widths on the
     * same line (tops within 3) is joined when more than two other rows with three or more chunks
     * have a chunk spanning both, and either the gap is under next's first character width or more
     * than four such rows exist. The loop breaks after a merge, so each row gets at most one merge
     * per call.
     */
    private static void mergeTextChunkByAllTable(Page page, List<List<TextChunk>> rowTextChunks) {
        List<Ruling> hLines = page.getHorizontalRulings();

        float averageFontWidth = getAverageFontWidth(rowTextChunks);
        for (int i = 0; i < rowTextChunks.size(); i++) {
            List<TextChunk> rowChunk = rowTextChunks.get(i);
            for (int j = 0; j < rowChunk.size() - 1; j++) {
                TextChunk currentChunk = rowChunk.get(j);
                TextChunk nextChunk = rowChunk.get(j + 1);
                if (nextChunk.getLeft() - currentChunk.getRight() > averageFontWidth * 1.8) {
                    continue;
                }
                if (currentChunk.getBottom() - currentChunk.getTextElements().get(0).height > nextChunk.getTextElements().get(0).getBottom()) {
                    continue;
                }
                if (Math.abs(currentChunk.getTop() - nextChunk.getTop()) > 3) {
                    continue;
                }

                int count = 0;
                for (int m = 0; m < rowTextChunks.size(); m++) {
                    if (m == i) continue;
                    List<TextChunk> tmpRowChunk = rowTextChunks.get(m);
                    for (int n = 0; n < tmpRowChunk.size(); n++) {
                        if (tmpRowChunk.size() <= 2) continue;
                        TextChunk tmpChunk = tmpRowChunk.get(n);
                        if (isOverlapByX(currentChunk, tmpChunk, 0)
                                && isOverlapByX(nextChunk, tmpChunk, 0)) {
                            ++count;
                            break;
                        }
                    }
                }
                // Rows 0 and 1 are not merged when they have the same chunk count as the following
                // row.
                if (count > 2 && !(i < 2 && i < rowTextChunks.size() - 1 && rowTextChunks.get(i).size() == rowTextChunks.get(i + 1).size())) {


                    float span = nextChunk.getLeft() - currentChunk.getRight();
                    if ((span > 0 && span < nextChunk.getTextElements().get(0).getWidth()) ||
                            count > 4) {
                        // 被有效线打断了就不进行合并
                        if (TextElementUtil.isHLineBetweenTwoChunk(currentChunk, nextChunk, hLines)) {
                            continue;
                        }

                        combineTextChunks(currentChunk, nextChunk);
                        rowChunk.remove(nextChunk);
                        --j;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Config for splitting: splitByExtraChunk and completeHeaderAndFooter are off and
     * positionToMax is copied; every other setting is whatever ExtractConfig's constructor sets.
     */
    private static ExtractConfig getSplitConfig(ExtractConfig config) {
        ExtractConfig conf = new ExtractConfig();
        conf.setSplitByExtraChunk(false);
        conf.setPositionToMax(config.isPositionToMax());
        conf.setCompleteHeaderAndFooter(false);
        return conf;

    }

    /**
     * True when every chunk matches NORMAL_DATE or YEAR_M; an empty list gives true.
     */
    private static boolean isAllDate(List<TextChunk> textChunks) {
        for (TextChunk textElement : textChunks) {
            if (!textElement.getText().matches(RegexEnum.NORMAL_DATE.value) &&
                    !textElement.getText().matches(RegexEnum.YEAR_M.value)
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the chunks after the first whose text consists only of digits, spaces, parentheses,
     * backslashes, "%", ",", ".", "~" or "-". If the last chunk is not numeric and the count is at
     * most 2, the line scores 0. For example, "label, 12, 3.5, note" counts 2 and scores 0, while
     * "label, 12, 3.5" scores 2.
     */
    private static int getLineNumCount(Line line) {
        int numCount = 0;
        boolean special = false;
        if (line.getTextElements().size() > 1) {
            if (!line.getTextElements().get(line.getTextElements().size() - 1).getText().matches("[0-9\\\\() %,.\\~-]*")) {
                special = true;
            }
            for (int j = 1; j < line.getTextElements().size(); j++) {
                TextChunk chunk = line.getTextElements().get(j);
                String str = chunk.getText();
                if (str.matches("[0-9\\\\() %,.\\~-]*")) {
                    ++numCount;
                }
            }
        }
        if (special && numCount <= 2) {
            numCount = 0;
        }
        return numCount;
    }

    /**
     * Extends the table upward and downward with nearby page lines and reports whether anything
     * was added; lines and roi are modified in place. Candidates are judged by how many wide gaps
     * they have (multi-column), their distance in average row gaps, whether they are all dates,
     * their font height compared with the table's first line, and their share of numeric chunks.
     * Lines that need confirmation are held in prepareLines and accepted only in groups of one to
     * three.
     */
    private static boolean addExtraLines(List<TextChunk> textChunks, Rectangle roi, List<Line> lines,
                                         List<TextChunk> tableChunks, ExtractConfig config) {
        boolean extracted = false;
        // Gap threshold for counting a line's wide gaps; jijinduizhangdan uses 5 instead of 7.
        float bigDistanceThrehold = 7;
        if (lines.size() == 1 && !config.isJijinduizhangdan()) {
            return extracted;
        }
        if (config.isJijinduizhangdan()) {
            bigDistanceThrehold = 5;
        }

        // Average vertical gap between table lines: the region height minus the summed line
        // heights, divided by the number of gaps. For example, a 100-unit region with five 12-unit
        // lines gives (100 - 60) / 4 = 10.
        float avgOfLineHeight = ((float) roi.getHeight() - lines.stream().map(Rectangle2D.Float::getHeight).reduce(Double::sum).orElse(0.0d).floatValue()) / (lines.size() - 1);
        List<TextChunk> chunks = new ArrayList<>(textChunks);
        chunks.sort(Comparator.comparing(TextChunk::getTop));
        List<Line> pageLines = TextChunkUtil.groupByLines(chunks);
        pageLines.sort((o1, o2) -> {
            return Float.compare(o1.getTop(), o2.getTop());
        });
        // firstLine is the first page line touching the region and lastLine the first page line
        // touching the table's last line; the walks start just outside these two.
        int firstLine = -1;
        int lastLine = -1;
        for (int i = 0; i < pageLines.size(); i++) {
            Line line = pageLines.get(i);
            if (line.intersects(roi) && firstLine == -1) {
                firstLine = i;
            }
            if (line.intersects(lines.get(lines.size() - 1)) && lastLine == -1) {
                lastLine = i;
                break;
            }
        }
        int nextLineIdx = lastLine + 1;
        int prevLineIndex = firstLine - 1;
        List<Line> prepareLines = new ArrayList<>();
        boolean isAddPreLines = false;
        if(firstLine != 0 && prevLineIndex > -1) {
            // Upward walk. The body decrements prevLineIndex and breaks before it turns negative,
            // so the update expression never reads index -1.
            for (Line prevLine = pageLines.get(prevLineIndex); prevLineIndex >= 0; prevLine = pageLines.get(prevLineIndex)) {
                prevLine.getTextElements().sort(Comparator.comparing(TextChunk::getLeft));
                // More than one wide gap marks the line as multi-column.
                boolean isMultiColumns = PageUtil.getBigDistanceTextElementsCount(prevLine, bigDistanceThrehold) > 1;
                boolean isTooHigh = roi.getTop() - prevLine.getBottom() > avgOfLineHeight * 1.5;
                boolean allDateString = isAllDate(prevLine.getTextElements());
                // Lines far above the region (more than 1.5 average gaps) that are not all dates,
                // single-column non-date lines, and every line once one has been held take the
                // careful route. Close multi-column or all-date lines are handled directly below.
                if ((isTooHigh && !allDateString) || isAddPreLines || (!isMultiColumns && !allDateString)) {
                    // The first candidate must lie within three average gaps of the table's first
                    // line, and every candidate's first chunk must be within 4 units of the
                    // table's in height. A multi-column line that fails the height test also
                    // discards what was held.
                    if (prepareLines.size() == 0 && lines.get(0).getTop() - prevLine.getBottom() > avgOfLineHeight * 3) {
                        break;
                    }
                    if (Math.abs(prevLine.getTextElements().get(0).getHeight() - lines.get(0).getTextElements().get(0).getHeight()) > 4) {
                        if (isMultiColumns && prepareLines.size() > 0) {
                            prepareLines.clear();
                        }
                        break;
                    }

                    // A single-column, non-date line is held only as the first candidate, and only
                    // if the line above it is multi-column or all dates.
                    if (!isMultiColumns && !allDateString) {
                        if (prevLineIndex <= 0 || prepareLines.size() != 0) {
                            break;
                        }
                        // 上一行是否是多行，如果是则加入这个行，否则不加入
                        // 中间是翻页数据，因此要判断上一行，如果上一行也满足，不是多列并且不是日期，那么不予采纳
                        Line tmpLine = pageLines.get(prevLineIndex - 1);
                        tmpLine.getTextElements().sort(Comparator.comparing(TextChunk::getLeft));
                        boolean nextDateString = isAllDate(tmpLine.getTextElements());
                        if (PageUtil.getBigDistanceTextElementsCount(tmpLine, bigDistanceThrehold) <= 1 && !nextDateString) {
                            break;
                        }
                        prepareLines.add(prevLine);
                        isAddPreLines = true;
                    } else {
                        prepareLines.add(prevLine);
                        isAddPreLines = true;
                    }
                } else {
                    int numCount = getLineNumCount(prevLine);
                    // 如果有一半以上的数值，则不采纳当前这一行
                    if (numCount < prevLine.getTextElements().size() / 2 || allDateString) {
                        // Direct addition: the line is prepended and the region's top moves to it,
                        // unless half or more of its chunks are numeric and it is not all dates.
                        lines.add(0, prevLine);
                        roi.setTop(prevLine.getTop());
                        extracted = true;
                    }
                }
                if (--prevLineIndex < 0) {
                    break;
                }
            }
        }

        // Held upper lines are accepted only outside jijinduizhangdan and only in groups of one to
        // three, judged by the farthest one, which must have no numeric chunks or fewer than half.
        // Each is prepended, so the farthest ends up on top.
        if (!config.isJijinduizhangdan() && prepareLines.size() <= 3 && prepareLines.size() > 0) {
            Line line = prepareLines.get(prepareLines.size() - 1);
            int numCount = getLineNumCount(line);
            if (numCount == 0 || numCount < line.getTextElements().size() / 2) {
                for (Line tmpLine : prepareLines) {
                    lines.add(0, tmpLine);
                }
                roi.setTop(prepareLines.get(prepareLines.size() - 1).getTop());
                extracted = true;
            }
        }

        prepareLines = new ArrayList<>();
        if (nextLineIdx < pageLines.size()) {
            // Downward walk. The loop ends once the incremented index reaches pageLines.size() -
            // 1, so the page's last line is visited only when it is the first candidate.
            for (Line nextLine = pageLines.get(nextLineIdx); ; nextLine = pageLines.get(nextLineIdx)) {
                nextLine.getTextElements().sort(Comparator.comparing(TextChunk::getLeft));
                // Here a single wide gap already marks a line as multi-column, unlike in the
                // upward walk.
                boolean isMultiColumns = PageUtil.getBigDistanceTextElementsCount(nextLine, bigDistanceThrehold) > 0;
                boolean isTooHigh = nextLine.getBottom() - roi.getBottom() > avgOfLineHeight * 1.5;
                boolean allDateString = isAllDate(nextLine.getTextElements());

                // Stop at a date line, at a mostly non-numeric line more than three average gaps
                // below, or at anything more than five average gaps below.
                if (allDateString || (nextLine.getBottom() - roi.getBottom() > avgOfLineHeight * 3 && getLineNumCount(nextLine) < nextLine.getTextElements().size() / 2)
                ) {
                    break;
                }
                if (nextLine.getBottom() - roi.getBottom() > avgOfLineHeight * 5) break;
                // isAddPreLines is shared with the upward walk, so once a line was held above,
                // every lower line also takes the careful route. A multi-column line is held
                // unless lines are already held and all its chunks contain CJK characters. A
                // single-column line is held only as the first candidate, and only when the line
                // after it is multi-column.
                if ((!isTooHigh && !allDateString) || isAddPreLines || (!isMultiColumns && !allDateString)) {
                    if (Math.abs(nextLine.getTextElements().get(0).getHeight() - lines.get(0).getTextElements().get(0).getHeight()) > 4) {
                        break;
                    }
                    if (isMultiColumns) {
                        // 下一行也是数据行，则拒绝
                        if (prepareLines.size() > 0 && nextLine.getTextElements().size() > 1) {
                            boolean allHasChinese = true;
                            Pattern p = Pattern.compile(RegexEnum.CHINESE_FIND.value);
                            for (TextChunk chunk : nextLine.getTextElements()) {
                                String str = chunk.getText();
                                Matcher m = p.matcher(str);
                                if (!m.find()) {
                                    allHasChinese = false;
                                    break;
                                }
                            }
                            if (allHasChinese) {
                                break;
                            }

                        }
                        prepareLines.add(nextLine);
                        isAddPreLines = true;
                    } else {
                        if (prepareLines.size() != 0 || nextLineIdx >= pageLines.size() - 1) {
                            break;
                        }
                        // 下一行是否是多列，如果是则加入这个行，否则不加入
                        Line tmpLine = pageLines.get(nextLineIdx + 1);
                        tmpLine.getTextElements().sort(Comparator.comparing(TextChunk::getLeft));
                        if (PageUtil.getBigDistanceTextElementsCount(tmpLine, bigDistanceThrehold) <= 0) {
                            break;
                        }
                        prepareLines.add(nextLine);
                        isAddPreLines = true;
                    }
                } else {
                    // Direct addition below requires at least half of the line's chunks to be
                    // numeric, and the region's bottom moves to it.
                    int numCount = getLineNumCount(nextLine);
                    if (numCount < nextLine.getTextElements().size() / 2) {
                        break;
                    }
                    lines.add(nextLine);
                    roi.setBottom(nextLine.getBottom());
                    extracted = true;
                }
                if (++nextLineIdx >= pageLines.size() - 1) {
                    break;
                }
            }
        }

        // Held lower lines, one to three of them, are accepted when the last one has at least one
        // numeric chunk and at least half numeric; they are appended and the region's bottom moves
        // to the last.
        if (prepareLines.size() <= 3 && prepareLines.size() > 0) {
            Line line = prepareLines.get(prepareLines.size() - 1);
            int numCount = getLineNumCount(line);
            if (numCount >= (line.getTextElements().size()) / 2 && numCount > 0) {
                for (Line tmpLine : prepareLines) {
                    lines.add(tmpLine);
                }
                roi.setBottom(prepareLines.get(prepareLines.size() - 1).getBottom());
                extracted = true;
            }
        }

        return extracted;
    }

    /**
     * Splits a region when, scanning from the second grouped line, a line ends more than 100 units
     * above the first line's top; the result covers the lines from that one onward and the lines
     * before it. A line whose chunks leave a horizontal gap of more than 5 units between
     * neighbours stops the scan with what has been found so far.
     */
    private static List<CoordSpec> specilSplit(Page page, List<TextChunk> chunks) {
        List<CoordSpec> specs = new ArrayList<>();
        List<Line> lines = TextChunkUtil.groupByLines(chunks);
        float top = lines.get(0).getTop();
        for (int i = 1; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (l.getTextElements().size() > 1) {
                for (int k = 0; k < l.getTextElements().size() - 1; k++) {
                    TextChunk t1 = l.getTextElements().get(k);
                    TextChunk t2 = l.getTextElements().get(k + 1);
                    if (!isOverlapByX(t1, t2, 5)) {
                        return specs;
                    }
                }
            }
            // For example, a first line at top 500 and a later line ending at 380, 120 units above
            // it, triggers the split.
            if ((top - l.getBottom() > 100)) {
                List<TextChunk> tmpAllChunks = new ArrayList<>();
                List<Line> lines1 = new ArrayList<>();
                lines1.addAll(lines.subList(i, lines.size()));
                lines1.forEach(item -> {
                    tmpAllChunks.addAll(item.getTextElements());
                });
                Rectangle rectangle = Utils.bounds(tmpAllChunks);
                CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                tmpCoordSpec.setPage(page.getPageNumber());
                tmpCoordSpec.setImageBased(false);
                specs.add(tmpCoordSpec);
                // When the raised line is the second one, no spec is made for the first line. Its
                // chunks are removed from the caller's list instead, and a single spec is
                // returned, which the caller does not take as a split.
                if (i == 1) {
                    for (TextChunk t : lines.get(0).getTextElements()) {
                        chunks.remove(t);
                    }
                } else {
                    // Otherwise a second spec covers the lines before i; the later lines' spec
                    // comes first in the result.
                    List<TextChunk> tmpAllChunks2 = new ArrayList<>();
                    lines1 = new ArrayList<>();
                    lines1.addAll(lines.subList(0, i));
                    lines1.forEach(item -> {
                        tmpAllChunks2.addAll(item.getTextElements());
                    });
                    rectangle = Utils.bounds(tmpAllChunks2);
                    tmpCoordSpec = new CoordSpec(rectangle);
                    tmpCoordSpec.setPage(page.getPageNumber());
                    tmpCoordSpec.setImageBased(false);
                    specs.add(tmpCoordSpec);
                }
                break;
            }
        }
        return specs;
    }

    // 根据竖线的情况进行行拆分
    private static List<CoordSpec> doSplit2(Page page, List<List<TextChunk>> rowTextChunks, List<TextRuling> vlines, ExtractConfig config) {
        // Splits a region into stacked tables at rows that look like titles or heads. Rows are
        // walked once in order (j only advances), guided by the chunks of the first column range;
        // rows gather in tmpLines, and each split flushes them as a CoordSpec of their bounds. The
        // result is empty when nothing was split.
        List<Line> tmpLines = new ArrayList<>();
        List<CoordSpec> specs = new ArrayList<>();
        if (vlines.size() == 0) return specs;
        TextRuling ruling = vlines.get(0);
        boolean modified = false;
        int j = 0;
        boolean countLine = false;
        // When the first column holds fewer chunks than a third of the rows, a row whose first
        // chunk is that column's i-th entry, has at most 4 characters, and sits in a row of fewer
        // than 3 chunks can start a split. For example, 30 rows with 8 first-column chunks turn
        // this on, since 8 < 10.
        if (ruling.chunkList.size() < (rowTextChunks.size() / 3)) {
            countLine = true;
        }
        for (int i = 0; i < ruling.chunkList.size(); i++) {
            for (; j < rowTextChunks.size(); j++) {
                List<TextChunk> chunks = rowTextChunks.get(j);
                // Title-like rows are: one chunk starting within 100 units of the left with more
                // than 10 characters that is not a date; one chunk in the left third matching
                // TITLE_START; or fewer than three chunks whose first matches TITLE, is not a date
                // and starts within 100 units of the left.
                boolean specilCondtion = (chunks.size() == 1 && chunks.get(0).getLeft() < 100 &&
                        chunks.get(0).getText().length() > 10 &&
                        !chunks.get(0).getText().matches(RegexEnum.NORMAL_DATE.value)
                );
                specilCondtion = specilCondtion || (chunks.size() == 1 && chunks.get(0).getLeft() < page.getWidth() / 3.0 && chunks.get(0).getText().matches(RegexEnum.TITLE_START.value)) ||
                        (chunks.size() < 3 && chunks.get(0).getText().matches(RegexEnum.TITLE.value) && !chunks.get(0).getText().matches(RegexEnum.NORMAL_DATE.value) && (chunks.get(0).getLeft() < 100));
                boolean special_head = false;
                // Liushui rows can also split as special heads: on any row but the first, a first
                // chunk matching SPECIL_HEAD_SLPIT within 200 units of the left; a row of
                // asterisks followed by the 打印完毕 text; or a first chunk containing 打印机构号 or 日志号.
                if (config.isLiushui()) {
                    special_head = chunks.get(0).getText().matches(RegSpecialSplit.SPECIL_HEAD_SLPIT.value) && (chunks.get(0).getLeft() < 200) && j > 0;
                    if (!special_head) {
                        if (chunks.size() > 1) {
                            if (chunks.get(1).getText().indexOf("打印完毕") > -1 && chunks.get(0).getText().matches("\\* \\* \\* \\* \\* \\* \\*.*")) {
                                special_head = true;
                            }
                            if (chunks.get(0).getText().indexOf("打印机构号") > -1 || chunks.get(0).getText().indexOf("日志号") > -1) {
                                special_head = true;
                            }
                        }
                    }
                }
                if ((countLine && chunks.get(0) == ruling.chunkList.get(i) && (ruling.chunkList.get(i).getText().length() <= 4) && chunks.size() < 3) ||
                        specilCondtion ||
                        special_head
                ) {
                    // The row after the candidate, or the one after that when the next row has a
                    // single chunk, must have at least two chunks, unless the candidate is
                    // title-like or a special head.
                    if (j + 1 < rowTextChunks.size()) {
                        List<TextChunk> rowChunks = rowTextChunks.get(j + 1);
                        if (rowChunks.size() == 1 && rowTextChunks.size() > (j + 2)) {
                            rowChunks = rowTextChunks.get(j + 2);
                        }
                        if (rowChunks.size() >= 2 || special_head || specilCondtion) {
                            // 多列时下一行必须有中文，才进行切割。
                            boolean allHasChinese = true;
                            // For the candidate to split, every chunk after the first in that
                            // following row must contain a CJK character, and the last collected
                            // row must not hold a date.
                            Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
                            if (rowChunks.size() > 1) {
                                for (int k = 1; k < rowChunks.size(); k++) {
                                    TextChunk chunk = rowChunks.get(k);
                                    String str = chunk.getText();
                                    Matcher m = p.matcher(str);
                                    if (!m.find()) {
                                        allHasChinese = false;
                                        break;
                                    }
                                }
                            } else {
                                allHasChinese = false;
                            }
                            boolean isDateLine = false;
                            if (tmpLines.size() > 0) {
                                Line line = tmpLines.get(tmpLines.size() - 1);
                                for (TextChunk tmpTextChunk : line.getTextElements()) {
                                    if (tmpTextChunk.getText().matches(RegexEnum.NORMAL_DATE.value) || tmpTextChunk.getText().matches(RegexEnum.YEAR_M.value)) {
                                        isDateLine = true;
                                        break;
                                    }
                                }
                            }

                            // && binds tighter than ||, so a special head splits even without the
                            // CJK and date tests.
                            if (allHasChinese && !isDateLine || special_head) {
                                modified = true;
                                // For a special head, the collected rows are flushed only when
                                // there are two or more, or exactly one whose first chunk is not
                                // 发生额. Otherwise the head row just joins tmpLines, from the second
                                // row on.
                                boolean condition = (tmpLines.size() > 1 || (tmpLines.size() == 1 && !tmpLines.get(0).getTextElements().get(0).getText().equals("发生额"))) && special_head ;
                                if ((!(tmpLines.size() > 0) || special_head) && !condition) {
                                    if (j > 0) {
                                        Line line = new Line();
                                        line.setTextElements(rowTextChunks.get(j));
                                        tmpLines.add(line);
                                    }
                                } else {
                                    // The flush turns the collected rows into one spec. For a
                                    // special head, the head row starts the next group; for other
                                    // candidates, the row goes into neither spec. j is advanced
                                    // and the inner loop left, so the next first-column chunk is
                                    // examined.
                                    List<TextChunk> tmpAllChunks = new ArrayList<>();
                                    tmpLines.forEach(item -> {
                                        tmpAllChunks.addAll(item.getTextElements());
                                    });
                                    Rectangle rectangle = Utils.bounds(tmpAllChunks);
                                    CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                                    tmpCoordSpec.setPage(page.getPageNumber());
                                    tmpCoordSpec.setImageBased(false);
                                    specs.add(tmpCoordSpec);
                                    tmpLines.clear();
                                    if (special_head) {
                                        Line line = new Line();
                                        line.setTextElements(rowTextChunks.get(j));
                                        tmpLines.add(line);
                                    }
                                    ++j;
                                    break;
                                }
                            } else {
                                Line line = new Line();
                                line.setTextElements(rowTextChunks.get(j));
                                tmpLines.add(line);
                            }
                        }
                    } else {
                        // A special head on the last row is dropped; any other candidate without a
                        // following row is kept as an ordinary row.
                        if (j + 1 == rowTextChunks.size() && special_head) {
                            continue;
                        }
                        Line line = new Line();
                        line.setTextElements(rowTextChunks.get(j));
                        tmpLines.add(line);
                    }
                } else {
                    // Ordinary row: if it starts more than 4.4 heights of the last collected row
                    // below that row and all its chunks contain CJK, the collected rows are
                    // flushed first. For example, a 10-unit-high last row ending at 200 and a row
                    // starting at 245 give a gap of 45 > 44.
                    Line line = new Line();
                    line.setTextElements(rowTextChunks.get(j));
                    if (tmpLines.size() > 0) {
                        Line lastLine = tmpLines.get(tmpLines.size() - 1);
                        if ((Utils.bounds(line.getTextElements()).getTop() - Utils.bounds(lastLine.getTextElements()).getBottom()) > Utils.bounds(lastLine.getTextElements()).getHeight() * 4.4) {
                            boolean allHasChinese = true;
                            Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
                            for (TextChunk chunk : line.getTextElements()) {
                                String str = chunk.getText();
                                Matcher m = p.matcher(str);
                                if (!m.find()) {
                                    allHasChinese = false;
                                    break;
                                }
                            }
                            if (allHasChinese) {
                                modified = true;
                                List<TextChunk> tmpAllChunks = new ArrayList<>();
                                tmpLines.forEach(item -> {
                                    tmpAllChunks.addAll(item.getTextElements());
                                });
                                Rectangle rectangle = Utils.bounds(tmpAllChunks);
                                CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                                tmpCoordSpec.setPage(page.getPageNumber());
                                tmpCoordSpec.setImageBased(false);
                                specs.add(tmpCoordSpec);
                                tmpLines.clear();
                            }
                        }
                    }
                    tmpLines.add(line);
                }
            }
        }
        // After a split, the rows not yet walked join the open group, which becomes the last spec.
        if (modified) {
            while (j < rowTextChunks.size()) {
                Line line = new Line();
                line.setTextElements(rowTextChunks.get(j));
                tmpLines.add(line);
                ++j;
            }
            if (tmpLines.size() > 0) {
                List<TextChunk> tmpAllChunks = new ArrayList<>();
                tmpLines.forEach(item -> {
                    tmpAllChunks.addAll(item.getTextElements());
                });
                Rectangle rectangle = Utils.bounds(tmpAllChunks);
                CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                tmpCoordSpec.setPage(page.getPageNumber());
                tmpCoordSpec.setImageBased(false);
                specs.add(tmpCoordSpec);
                tmpLines.clear();
            }
        } else {
            // Fallback when nothing split. On the second or third row, a single long chunk (more
            // than 6 elements) in the left quarter that contains CJK splits the region when the
            // next row has more than two chunks that all contain CJK and the row above holds a
            // numeric chunk. The title row goes into no spec, and the collected rows are flushed
            // only if there is more than one.
            tmpLines = new ArrayList<>();
            // 非连续的行会切分不出来，这里尽可能的进行切分
            for (int i = 0; i < rowTextChunks.size() - 1; i++) {
                List<TextChunk> currentRowChunks = rowTextChunks.get(i);
                List<TextChunk> nextRowChunks = rowTextChunks.get(i + 1);
                if (currentRowChunks.size() == 1 && nextRowChunks.size() > 2 && currentRowChunks.get(0).getTextElements().size() > 6) {
                    float left = currentRowChunks.get(0).getLeft();
                    // 起始位置超过页宽的四分之一，作为普通行处理
                    if (left >= page.getWidth() * 0.25) {
                        Line line = new Line();
                        line.setTextElements(currentRowChunks);
                        tmpLines.add(line);
                    } else {
                        boolean allHasChinese = true;
                        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
                        if (!p.matcher(currentRowChunks.get(0).getText()).find()) {
                            Line line = new Line();
                            line.setTextElements(currentRowChunks);
                            tmpLines.add(line);

                        } else {
                            // 每一列的第一个字符需要中文(类似列头定义)
                            for (TextChunk chunk : nextRowChunks) {
                                String str = chunk.getText();
                                Matcher m = p.matcher(str);
                                if (!m.find()) {
                                    allHasChinese = false;
                                    break;
                                }
                            }
                            boolean lastLineHasNum = false;
                            if (i > 0 && allHasChinese && i < 3) {
                                // 前一行有数字
                                List<TextChunk> beforeRowChunks = rowTextChunks.get(i - 1);
                                for (TextChunk chunk : beforeRowChunks) {
                                    String str = chunk.getText();
                                    if (str.matches("[0-9() ,.~\\-]*")) {
                                        lastLineHasNum = true;
                                        break;
                                    }
                                }
                            }
                            if (allHasChinese && lastLineHasNum) {
                                if (tmpLines.size() > 1) {
                                    modified = true;
                                    List<TextChunk> tmpAllChunks = new ArrayList<>();
                                    tmpLines.forEach(item -> {
                                        tmpAllChunks.addAll(item.getTextElements());
                                    });
                                    Rectangle rectangle = Utils.bounds(tmpAllChunks);
                                    // The spec's top is moved down by half the height of its first
                                    // chunk.
                                    rectangle.setTop(rectangle.getTop() + (float) tmpAllChunks.get(0).getHeight() / 2.0f);
                                    CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                                    tmpCoordSpec.setPage(page.getPageNumber());
                                    tmpCoordSpec.setImageBased(false);
                                    specs.add(tmpCoordSpec);
                                }
                                tmpLines.clear();
                            } else {
                                Line line = new Line();
                                line.setTextElements(currentRowChunks);
                                tmpLines.add(line);
                            }
                        }
                    }
                } else {
                    Line line = new Line();
                    line.setTextElements(currentRowChunks);
                    tmpLines.add(line);
                }
            }
            // The loop stopped before the last row, which is added to the final group here; the
            // group is emitted only when it has more than one row.
            if (modified) {
                Line line = new Line();
                line.setTextElements(rowTextChunks.get(rowTextChunks.size() - 1));
                tmpLines.add(line);
                if (tmpLines.size() > 1) {
                    List<TextChunk> tmpAllChunks = new ArrayList<>();
                    tmpLines.forEach(item -> {
                        tmpAllChunks.addAll(item.getTextElements());
                    });
                    Rectangle rectangle = Utils.bounds(tmpAllChunks);
                    rectangle.setTop(rectangle.getTop() + (float) tmpAllChunks.get(0).getHeight() / 2.0f);
                    CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                    tmpCoordSpec.setPage(page.getPageNumber());
                    tmpCoordSpec.setImageBased(false);
                    specs.add(tmpCoordSpec);
                    tmpLines.clear();
                }
            }
        }
        return specs;
    }

    /**
     * 将lines逐个丢到tmpLines中，遇到满足拆分条件的行时，将表格数据分割开
     */
    private static List<CoordSpec> doSplit(Page page, List<Line> lines, List<Line> tmpLines) {
        // Splits lines into tables at two-chunk enumerator rows (see isSplit), using tmpLines as
        // the caller's buffer. The splitting row itself goes into no spec, and the buffer is empty
        // again on return.
        List<CoordSpec> specs = new ArrayList<>();
        // 先找出可用的最小的X坐标（只统计超过两个文本块的行）
        // 如果找不到，默认为PDF页的起始
        double availableMinX = 999;
        // Leftmost x among lines with more than two chunks; 999 is a sentinel that becomes 0 when
        // no such line exists.
        for (Line line : lines) {
            if (line.getTextElements().size() <= 2) {
                continue;
            }
            if (line.getX() < availableMinX) {
                availableMinX = line.getX();
            }
        }
        if (availableMinX == 999) {
            availableMinX = 0;
        }
        for (Line line : lines) {
            boolean isSplit = isSplit(line, availableMinX);
            // 如果line符合拆分规则，并且tmpLines已经有若干线，那么将tmpLines存入tableList
            if (isSplit && !tmpLines.isEmpty()) {
                List<TextChunk> tmpAllChunks = new ArrayList<>();
                tmpLines.forEach(item -> {
                    tmpAllChunks.addAll(item.getTextElements());
                });
                Rectangle rectangle = Utils.bounds(tmpAllChunks);
                CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
                tmpCoordSpec.setPage(page.getPageNumber());
                tmpCoordSpec.setImageBased(false);
                specs.add(tmpCoordSpec);
                tmpLines.clear();
            } else {
                tmpLines.add(line);
            }
        }
        if (!tmpLines.isEmpty()) {
            List<TextChunk> tmpAllChunks = new ArrayList<>();
            tmpLines.forEach(tmpLine -> {
                tmpAllChunks.addAll(tmpLine.getTextElements());
            });
            Rectangle rectangle = Utils.bounds(tmpAllChunks);
            CoordSpec tmpCoordSpec = new CoordSpec(rectangle);
            tmpCoordSpec.setPage(page.getPageNumber());
            tmpCoordSpec.setImageBased(false);
            specs.add(tmpCoordSpec);
            tmpLines.clear();
        }
        return specs;
    }

    /**
     * A split row has exactly two chunks and starts left of minX. Its second chunk must consist
     * only of CJK characters and colons, and its first chunk must match one of the enumerator
     * patterns in regexes, such as 二、 followed by a CJK heading.
     */
    private static boolean isSplit(Line line, double minX) {
        List<TextChunk> lineTextElements = line.getTextElements();
        if (lineTextElements.size() != 2 || line.getX() >= minX) {
            return false;
        }
        TextChunk first = lineTextElements.get(0);
        TextChunk second = lineTextElements.get(1);
        if (!second.getText().matches(CHINESE_REGEX)) {
            return false;
        }
        String text = first.getText();
        for (String regex : regexes) {
            if (text.matches(regex)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a CellItem as excelCellToCellItem does and also attaches a HexRectangle carrying the
     * text, elements and span. The rectangle comes from the ExcelCell when it has one, and from
     * the chunk's bounds otherwise.
     */
    private static CellItem initCellItem(ExcelCell excelCell) {
        TextChunk textChunk = excelCell.getTextChunk();
        Location location = excelCell.getLocation();
        Point start = location.getStart();
        Point end = location.getEnd();
        CellItem cellItem = new CellItem();
        cellItem.setTextChunk(textChunk);
        cellItem.setRowNo(start.getX());
        cellItem.setColNo(start.getY());
        cellItem.setRowSize(end.getX() - start.getX() + 1);
        cellItem.setColSize(end.getY() - start.getY() + 1);
        if (cellItem.getRectangle() == null) {
            HexRectangle rect;
            if (excelCell.getRectangle() == null) {
                rect = new HexRectangle(
                        textChunk.getTop(),
                        textChunk.getLeft(),
                        (float) textChunk.getWidth(),
                        (float) textChunk.getHeight());
            } else {
                rect = new HexRectangle(excelCell.getRectangle());
            }
            if (textChunk != null) {
                rect.setTextElementList(textChunk.getTextElements());
                rect.setText(textChunk.getText());
            }
            rect.setRowSize(cellItem.getRowSize());
            rect.setColSize(cellItem.getColSize());
            rect.setStartRow(cellItem.getRowNo());
            rect.setStartCol(cellItem.getColNo());
            cellItem.setRectangle(rect);
        }
        return cellItem;
    }

    /**
     * Assembles the output table. Its bounds are the text bounds and its image-based flag comes
     * from the spec, whereas the lattice path uses the region itself as bounds.
     */
    private static HexTable getHexTable(Page page,
                                        CoordSpec coordSpec,
                                        Rectangle miniBounds,
                                        List<CellItem> cellItemList,
                                        List<Ruling> verticalRulings,
                                        List<Ruling> horizontalRulings) {
        HexTable hexTable = new HexTable();
        hexTable.setPageNumber(page.getPageNumber());
        hexTable.setBounds(miniBounds);
        hexTable.setCellItemList(cellItemList);
        hexTable.setTableNum(coordSpec.specIndex);
        hexTable.setLattice(coordSpec.isLattice);
        hexTable.setVLines(verticalRulings);
        hexTable.setHLines(horizontalRulings);
        hexTable.setImageBased(coordSpec.isImageBased());
        return hexTable;
    }

    /**
     * Footer first, then header; each one is skipped when TextChunkUtil.isEmpty reports the chunk
     * as empty.
     */
    private static void excludePageHeaderOrFooter(PDPage pdPage, List<TextChunk> chunksCp) {
        TextChunk pageFooter = PDPageUtil.getPageFooter(pdPage);
        TextChunk pageHeader = PDPageUtil.getPageHeader(pdPage);
        excludeIntersectedChunk(chunksCp, pageFooter);
        excludeIntersectedChunk(chunksCp, pageHeader);
    }

    /**
     * Removes every chunk intersecting the given chunk, stepping back after each removal so the
     * shifted element is checked.
     */
    private static void excludeIntersectedChunk(List<TextChunk> chunksCp, TextChunk pageHeader) {
        if (!TextChunkUtil.isEmpty(pageHeader)) {
            for (int i = 0; i < chunksCp.size(); i++) {
                TextChunk textChunk = chunksCp.get(i);
                if (textChunk.intersects(pageHeader)) {
                    chunksCp.remove(i);
                    --i;
                }
            }
        }
    }

    /**
     * 通过文本块投射到有效线上的坐标来判断文本块的矩阵范围
     */
    public static List<ExcelCell> getExcelCells(List<List<TextChunk>> rowTextChunkList, List<TextRuling> textRulings) {
        boolean isFirst = true;
        int rows = rowTextChunkList.size();
        int cols = textRulings.size();
        for (int i = 0; i < rows; i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);
            for (int j = 0; j < textChunks.size(); j++) {
                TextChunk textChunk = textChunks.get(j);
                if (ColumnRemoveWords.words.contains(textChunk.getText()) && isFirst) {
                    isFirst = false;
                }
            }
        }

        // Each chunk is projected onto the column ranges. The first range it covers by at least
        // 40% of the shorter length opens a cell at (row, column), and later qualifying ranges
        // extend its end column. Ranges marked isFuzhuCol can open a cell only when the chunk,
        // shrunk by v on both sides, fits inside them, and they never extend one.
        List<ExcelCell> excelCells = new ArrayList<>();

        for (int i = 0; i < rows; i++) {
            List<TextChunk> textChunks = rowTextChunkList.get(i);
            for (TextChunk textChunk : textChunks) {
                if (TextChunk.EMPTY.equals(textChunk)) continue;
                // nx1 and nx2 are the first keys of the maps returned by TextChunkUtil.getLeft and
                // getRight.
                Map<Float, Float> leftMap = TextChunkUtil.getLeft(textChunk);
                Map<Float, Float> rightMap = TextChunkUtil.getRight(textChunk);
                float nx1 = new ArrayList<>(leftMap.keySet()).get(0);
                float nx2 = new ArrayList<>(rightMap.keySet()).get(0);
                ExcelCell excelCell = null;
                List<TextElement> textElements = textChunk.getTextElements();
                TextElement textElement = textElements.get(textElements.size() - 1);
                double lastSignWidth = textElement.getWidth();
                for (int j = 0; j < cols; j++) {
                    TextRuling textRuling = textRulings.get(j);
                    float[] position = textRuling.position;
                    float mx1 = position[0];
                    float mx2 = position[1];

                    // The shrink margin is 10% of the chunk width, raised to the last character's
                    // width when the chunk is wider than that character. For example, a 50-unit
                    // chunk ending in an 8-unit character gets v = 8 instead of 5.
                    float v = (nx2 - nx1) * 0.1f;
                    if (v < lastSignWidth && nx2 - nx1 > lastSignWidth) {
                        v = (float) lastSignWidth;
                    }

                    float segmentOverlapRatio = segmentOverlapRatio(mx1, mx2, nx1, nx2);
                    if (segmentOverlapRatio >= 0.4) {
                        if (null == excelCell) {
                            if (!textRuling.isFuzhuCol || PositionUtil.isContains(new float[]{mx1, mx2}, new float[]{nx1 + v, nx2 - v})) {
                                excelCell = new ExcelCell();
                                excelCell.setContent(textChunk.getText());
                                excelCell.setTextChunk(textChunk);
                                Point point = new Point(i, j);
                                excelCell.setLocation(new Location(point, point));
                            }
                        } else {
                            if (!textRuling.isFuzhuCol) {
                                Location location = excelCell.getLocation();
                                location.setEnd(new Point(i, j));
                            }
                        }
                    }
                }
                // 将单元格添加进list中用于后续结果集处理
                if (null != excelCell) {
                    // A cell that starts on the row where the previous cell ends, at a column not
                    // past that cell's end column, collides with it and is merged into the
                    // previous cell. The elements of the chunk starting higher by more than half a
                    // character come first, and the previous cell's end takes the current end.
                    if (!excelCells.isEmpty()) {
                        ExcelCell lastCell = excelCells.get(excelCells.size() - 1);
                        Location lastLocation = lastCell.getLocation();
                        Location currentLocation = excelCell.getLocation();
                        if (lastLocation.getEnd().x == currentLocation.getStart().x &&
                                currentLocation.getStart().y <= lastLocation.getEnd().y) {
                            List<TextElement> lastTextElements = lastCell.getTextChunk().getTextElements();
                            List<TextElement> crtTextElements = excelCell.getTextChunk().getTextElements();
                            // 这里判断当前单元格是否高于上一个单元格的top，如果大于，则在上一个单元格添加当前单元格的内容，否则反之
                            if (lastCell.getTextChunk().getTop() -
                                    excelCell.getTextChunk().getTextElements().get(0).getHeight() / 2.0 > excelCell.getTextChunk().getTop()) {
                                crtTextElements.addAll(lastTextElements);
                                lastCell.setTextChunk(new TextChunk(crtTextElements));
                                lastCell.setContent(excelCell.getTextChunk().getText());
                                lastCell.getLocation().setEnd(currentLocation.getEnd());
                            } else {
                                lastTextElements.addAll(crtTextElements);
                                lastCell.setTextChunk(new TextChunk(lastTextElements));
                                lastCell.setContent(lastCell.getTextChunk().getText());
                                lastCell.getLocation().setEnd(currentLocation.getEnd());
                            }
                            continue;
                        }
                    }
                    excelCells.add(excelCell);
                }
            }
        }
        return excelCells;
    }

    /**
     * Overlap of [mx1, mx2] and [nx1, nx2] relative to the shorter segment, so a chunk fully
     * inside a wide column scores 1. For example, column 0–10 and chunk 5–20 overlap by 5 over the
     * shorter length 10, giving 0.5.
     */
    public static float segmentOverlapRatio(float mx1, float mx2, float nx1, float nx2) {
        float delta = Math.min(mx2 - mx1, nx2 - nx1);
        float overlapLength = Math.max(0, Math.min(mx2, nx2) - Math.max(mx1, nx1));
        return overlapLength / delta;
    }

    /**
     * The liushui adjustment works on a copy, so the caller's roi is not moved; the copy keeps the
     * size and is shifted down by 1 unit.
     */
    private static List<TextChunk> getRoiChunks(List<TextChunk> chunksCp, Rectangle roi, boolean isLiushui) {
        if (isLiushui) {
            Rectangle newRoi = new Rectangle();
            newRoi.y = roi.y;
            newRoi.x = roi.x;
            newRoi.width = roi.width;
            newRoi.height = roi.height;
            newRoi.y += 1;
            roi = newRoi;
        }
        return getRoiChunks(chunksCp, roi);
    }

    private static List<TextChunk> getRoiChunks(List<TextChunk> chunksCp, Rectangle roi) {
        return chunksCp.stream().filter(textChunk -> textChunk.intersects(roi)).collect(Collectors.toList());
    }

    /**
     * True when no element has non-blank text, which includes an empty list.
     */
    private static boolean isAllTextElementIsBlank(List<TextElement> originTextElement) {
        return originTextElement.stream().noneMatch(e -> StringUtils.isNoneBlank(e.getText()));
    }

    /**
     * Removes chunks whose text StringUtil.isEmpty reports as empty, stepping back after each
     * removal.
     */
    private static void trimChunks(List<TextChunk> chunksCp) {
        for (int i = 0; i < chunksCp.size(); i++) {
            TextChunk textChunk = chunksCp.get(i);
            String text = textChunk.getText();
            if (StringUtil.isEmpty(text)) {
                chunksCp.remove(i);
                --i;
            }
        }
    }


    /**
     * Throws even when called through reflection, so no instance can be created.
     */
    private CommonExtractor() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Document-type flags for liushui extraction. extractTables sets them from page 1's text, and
     * the merge, split and ruling steps read them. One instance is shared by a run and its
     * recursive calls, and isXingquan is reset to false when liushui specs are auto-detected.
     */
    public static class SpecialLiushui {
        public boolean isXingquan = false;//标识是兴业流水
        public boolean isJiaoTong = false;//交通银行 不进行数据合并，防止对车次或者其他进行合并
        public boolean isZFB = false;
        public boolean isWeixin = false;
        public boolean isKunlun = false;
        public boolean isZhongxin = false;
        public boolean isGongShang = false;
        public boolean isJiangsu = false;
        public boolean isWeiHai = false;
        public boolean isYouChu = false;
        public boolean isChangshanongcun = false;
    }

    /**
     * Repeat counter shared across recursive extractTables calls: currentPageNum is the last page
     * started, and currentPageCount is how many times in a row that page was started again.
     */
    static class LoopException {
        public int currentPageNum = 0;

        public int currentPageCount = 0;
    }
}
