/*
 * Opens a PDF, locates table regions, extracts the tables and stamps each one with the displayed
 * size of its page. In the normal path the detect service returns boxes per page, mergeDetectInfo
 * fuses overlapping boxes, and the boxes become CoordSpecs for CommonExtractor; the liushui path
 * runs the service's liushui detection instead and gives the extractor no specs. Liushui results
 * are then cleaned: short rows are folded into the next full row, and when the extractor sets
 * isXingquan and the first table's header holds both 支出 and 收入, narrower later tables get their
 * columns shifted. Extract sets totalPages before doWork because both detect calls read it.
 */
package com.valtavel.table.pdfextract;

import com.google.common.collect.ImmutableList;
import com.valtavel.table.engine.pdf.common.extractor.CommonExtractor;
import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.engine.pdf.v1.model.CoordSpec;
import com.valtavel.table.engine.pdf.v1.util.CoordSpecUtil;
import com.valtavel.table.engine.pdf.v1.util.RectangleUtil;
import com.valtavel.table.engine.pdf.v1.util.Utils;
import com.valtavel.table.pdfextract.model.DetectModel;
import com.valtavel.table.pdfextract.service.impl.TbTableDetectServiceImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.ObjectExtractor;
import technology.tabula.Rectangle;

public class TableExtract {

    private static final Logger log = LoggerFactory.getLogger(TableExtract.class);

    TbTableDetectServiceImpl tbTableDetectService = new TbTableDetectServiceImpl();

    /**
     * Page selection handed unchanged to every DetectModel built here; this class never assigns
     * it.
     */
    protected List<Integer> pages;

    protected int totalPages;


    /**
     * 主方法入口
     *
     * @param config      config
     * @param detectServer yolo server
     * @return table
     */
    public static List<HexTable> Extract(String filePath, ExtractConfig config, String detectServer, String pwd) throws IOException {
        log.info("extract started");
        // Each call builds its own instance, so totalPages and the detect service are not shared
        // between calls.
        TableExtract tableExtract = new TableExtract();
        File file = new File(filePath);
        List<HexTable> tables;
        // The page-size loop must stay inside this try block because it calls getPage, and the
        // document is closed when the block ends.
        try (PDDocument pdDocument =Utils.openPdf(file, pwd)) {
            tableExtract.totalPages = pdDocument.getNumberOfPages();
            ObjectExtractor objectExtractor = new ObjectExtractor(pdDocument);
            tables = tableExtract.doWork(objectExtractor,config,detectServer);
//            批量设置表格的页面高度宽度
            for (HexTable table : tables) {
                int pageNum = table.getPageNumber();
                // Table page numbers are 1-based while getPage is 0-based; a table with page
                // number 0 or below keeps whatever page size it already had.
                if (pageNum>0){
                    table.setPageHeight(pdDocument.getPage(pageNum-1).getCropBox().getHeight());
                    table.setPageWidth(pdDocument.getPage(pageNum-1).getCropBox().getWidth());
                    // Rotated pages display with swapped sides, e.g. a 595 x 842 crop box at
                    // rotation 90 yields page width 842 and height 595.
                    if (pdDocument.getPage(pageNum-1).getRotation() == 90 || pdDocument.getPage(pageNum-1).getRotation() == 270){
                        float tmp = table.getPageHeight();
                        table.setPageHeight(table.getPageWidth());
                        table.setPageWidth(tmp);
                    }
                }
            }
        }
        log.info("extract finished");
        return tables;
    }

    public static ExtractConfig getDefalutConfig() {
        ExtractConfig config = new ExtractConfig();
        config.setLiushui(false);
        config.setLineSeparator("\n");
        config.setExtractMethod(ExtractConfig.ExtractMethod.ALL_AUTO);
        config.setUsePdfTextSequence(true);
        config.setForceSplit(false);
        config.setUseLineSeparator(true);
        config.setSplitByExtraChunk(true);
        return config;
    }

    /**
     * 基金对账单专用
     */
    public static ExtractConfig getJjinduizhangdanCOnfig() {
        // Differs from the default config by an empty line separator, the jijinduizhangdan flag
        // and table merging.
        ExtractConfig config = new ExtractConfig();
        config.setLiushui(false);
        config.setJijinduizhangdan(true);
        config.setLineSeparator("");
        config.setExtractMethod(ExtractConfig.ExtractMethod.ALL_AUTO);
        config.setUsePdfTextSequence(true);
        config.setForceSplit(false);
        config.setUseLineSeparator(true);
        config.setSplitByExtraChunk(true);
        config.setMergeTables(true);
        return config;
    }

    public static ExtractConfig getLiuShuiConfig() {
        // Setting liushui is what sends doWork down the liushui path.
        ExtractConfig config = getDefalutConfig();
        config.setUsePdfTextSequence(false);
        config.setLiushui(true);
        return config;
    }


    /**
     * 模型识别结果合并
     */
    private void mergeDetectInfo(Map<Integer, List<double[]>> detect) {
        // Per page, boxes are sorted by top and each adjacent pair is replaced by their bounding
        // box when they intersect or their vertical overlap ratio exceeds 0.6; the i-- makes the
        // loop compare the merged box with the new neighbour, so a chain of three overlapping
        // boxes collapses into one.
        detect.forEach((integer, doubles) -> {
            List<Rectangle> rectangles = doubles.stream().map(RectangleUtil::fromDoubleArray).sorted(Comparator.comparing(Rectangle::getTop)).collect(Collectors.toList());
            // A page with a single box keeps its list untouched; an empty list passes through and
            // is stored back empty.
            if (rectangles.size() == 1) {
                return;
            }
            for (int i = 0; i < rectangles.size() - 1; i++) {
                Rectangle current = rectangles.get(i);
                Rectangle next = rectangles.get(i + 1);
                if (current.intersects(next) || current.verticalOverlapRatio(next) > 0.6) {
                    rectangles.set(i, Utils.bounds(ImmutableList.of(current, next)));
                    rectangles.remove(i + 1);
                    i--;
                }
            }
            List<double[]> collect = rectangles.stream()
                    .map(RectangleUtil::toDoubleArray)
                    .collect(Collectors.toList());
            // Only the value of an existing key is replaced, and the stored boxes are now in
            // top-to-bottom order.
            detect.put(integer, collect);
        });
    }


    /**
     * 所有的核心方法
     *
     * @param objectExtractor objectExtractor
     * @param config       配置文件
     * @param detectServer    yolo server
     * @return table
     */
    private List<HexTable> doWork(ObjectExtractor objectExtractor, ExtractConfig config, String detectServer) {
        log.info("work started");
        List<CoordSpec> coordSpecs;
        // coordSpecs stays empty here, so CommonExtractor receives no detected regions on the
        // liushui path.
        if (config.isLiushui()){
//            获取cord信息，避免程序使用detect相关的cord
            coordSpecs = new ArrayList<>();
//            流水直接识别表格
            liuShuiDetect(objectExtractor);
        }else {
            //yolo模型检测结果
            Map<Integer, List<double[]>> detect = this.getDetectInfo(objectExtractor, detectServer);
            //合并yolo模型检测结果
            mergeDetectInfo(detect);
            //将yolo模型检测结果转换为CoordSpec格式
            coordSpecs = CoordSpecUtil.getCoordSpecs(detect);
        }
        //提取表格
        CommonExtractor.SpecialLiushui specialLiushui = new CommonExtractor.SpecialLiushui();
        // The same specialLiushui object is read after this call through its isXingquan field.
        List<HexTable> hexTables = CommonExtractor.extractTables(coordSpecs, objectExtractor, config,null,null,specialLiushui);

        //如果是流水 做特殊处理
        if (config.isLiushui()) {
//            流水特殊处理
            liushuiSpecialDeal(hexTables);
            // Needs at least two tables, since the first one only supplies the reference header.
            if (specialLiushui.isXingquan && hexTables.size() > 1) {
                HexTable hexTable = hexTables.get(0);
                List<CellItem> items = hexTable.getCellItemList();
                List<CellItem> row = new ArrayList<>();
                for (CellItem cellItem : items) {
                    // Row 0 of the first table is taken as the header; colLength is its number of
                    // cells.
                    if (cellItem.getRowNo() == 0) {
                        row.add(cellItem);
                    }
                }
                int colLength = row.size();
                boolean allMatched = true;
                String[] matchHeaders = {"支出", "收入"};
                // allMatched stays true only if each of the two texts equals some header cell's
                // text exactly, with no trimming.
                for (String str : matchHeaders) {
                    boolean matched = false;
                    for (CellItem item : row) {
                        if (item.getTextChunk().getText().equals(str)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        allMatched = false;
                    }
                }
//                匹配到了该类流水之后，可能是一个截断的表格，所以最好把后面的表格也纠正一下
                if (allMatched) {
                    // Each later table's column count is its highest colNo plus one; only tables
                    // narrower than the header are adjusted.
                    for (int i = 1; i < hexTables.size(); i++) {
                        int maxColNum = 0;
                        HexTable table = hexTables.get(i);
                        List<CellItem> cellItems = table.getCellItemList();
                        for (CellItem item : cellItems) {
                            if (item.getColNo() > maxColNum) {
                                maxColNum = item.getColNo();
                            }
                        }
                        if (maxColNum + 1 < colLength) {
                            row = new ArrayList<>();
                            for (CellItem cellItem : cellItems) {
                                if (cellItem.getRowNo() == 0) {
                                    row.add(cellItem);
                                }
                            }
                            // Cells 1, 2 and 3 of row 0 are read below, so short header rows are
                            // left alone.
                            if (row.size()>=5) {
//                                这里需要判断空缺两列是左边两列还是右边两列
                                int addColNum = -1;
                                // leftRange is the gap between cell 1's last text element and cell
                                // 2's first; rightRange is the same gap between cells 2 and 3.
                                double leftRange = row.get(2).getTextChunk().getTextElements().get(0).getLeft() - row.get(1).getTextChunk().getTextElements().get(row.get(1).getTextChunk().getTextElements().size() - 1).getRight();
                                double rightRange = row.get(3).getTextChunk().getTextElements().get(0).getLeft() - row.get(2).getTextChunk().getTextElements().get(row.get(2).getTextChunk().getTextElements().size() - 1).getRight();
                                // The wider gap, if over 30, marks the missing column: with
                                // leftRange 45 and rightRange 12, addColNum is 2 and columns 2, 3,
                                // 4 become 3, 4, 5.
                                if (leftRange > rightRange&&leftRange>30) {
                                    addColNum = 2;
                                }else if (rightRange > leftRange&&rightRange>30){
                                    addColNum = 3;
                                }
                                for (CellItem cellItem : cellItems) {
                                    if (cellItem.getColNo() >= addColNum) {
                                        cellItem.setColNo(cellItem.getColNo() + 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        log.info("work finished");
        return hexTables;
    }

    /**
     * True when any cell in the row spans more than one row.
     */
    private boolean hasSpanRow(List<CellItem> rowItems) {
        for (CellItem item : rowItems) {
            if (item.getRowSize() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 为了规避流水、证券等识别问题
     * 添加该方法，一些特殊处理
     *
     * @param hexTables 提取出的表格
     */
    private void liushuiSpecialDeal(List<HexTable> hexTables) {
        // Lattice tables are skipped. Cells are walked in list order and a new row starts whenever
        // rowNo changes, so each row's cells must be contiguous in the list.
        for (HexTable table : hexTables) {
            if (table.isLattice()) {
                continue;
            }
            List<CellItem> cellItems = table.getCellItemList();
            int currentRowNo = 0;
            int subCount = 0;
            List<CellItem> currentRowItems = new ArrayList<>();
            List<CellItem> lastRowItems = new ArrayList<>();
            List<CellItem> needRemove = new ArrayList<>();
            for (CellItem item : cellItems) {
                if (item.getRowNo() != currentRowNo) {
                    // A row is checked when the next row begins; the last row of the table is
                    // checked after the loop.
                    if (currentRowItems.size() < 3 && currentRowItems.size() > 0 && !hasSpanRow(currentRowItems) && !currentRowItems.get(0).getTextChunk().getText().trim().equals("承上余额")) {
                        lastRowItems = currentRowItems;
                        subCount++;
                    } else {
                        if (lastRowItems.size() > 0) {
                            for (CellItem lastItem : lastRowItems) {
                                for (CellItem tempItem : currentRowItems) {
                                    if (tempItem.getColNo() == lastItem.getColNo()) {
                                        needRemove.add(lastItem);
                                        // Each held cell's text elements go into the cell of the
                                        // same column in the current row and the held cell is
                                        // queued for removal; a held cell with no matching column
                                        // stays in the table.
                                        tempItem.getTextChunk().add(lastItem.getTextChunk().getTextElements());
                                        break;
                                    }
                                }
                            }
                            lastRowItems = new ArrayList<>();
                        }
                    }
                    // Reads the original rowNo, because the decrement below runs only after this
                    // comparison for the item.
                    currentRowNo = item.getRowNo();
                    currentRowItems = new ArrayList<>();
                }
                currentRowItems.add(item);
                // Rows after a short row move up to close the gap: with rows 0, 1 (short), 2, row
                // 2 is renumbered 1 and the short row's cells are later removed.
                item.setRowNo(item.getRowNo() - subCount);
            }
            // A short row just before a full last row is merged into it here.
            if (currentRowItems.size() >= 3) {
                for (CellItem lastItem : lastRowItems) {
                    for (CellItem tempItem : currentRowItems) {
                        if (tempItem.getColNo() == lastItem.getColNo()) {
                            needRemove.add(lastItem);
                            tempItem.getTextChunk().add(lastItem.getTextChunk().getTextElements());
                            break;
                        }
                    }
                }
            }
            // Removal waits until the walk ends so the list is not changed while it is being
            // iterated.
            for (CellItem item : needRemove) {
                table.getCellItemList().remove(item);
            }
        }
    }


    private void liuShuiDetect(ObjectExtractor objectExtractor) {
        log.info("liushui detect table started");
        // Uses totalPages as set by Extract.
        DetectModel detectModel = new DetectModel(objectExtractor, totalPages, pages);
        tbTableDetectService.detectTableByLiuSHui(detectModel);
        log.info("liushui detect table finished");
    }

    /**
     * 获取yolo 和boxeditor检测到的表格位置
     *
     * @param objectExtractor objectExtractor
     * @param detectServer    detect server
     * @return 每页检测到的表格位置
     */
    private Map<Integer, List<double[]>> getDetectInfo(ObjectExtractor objectExtractor, String detectServer) {
        // Returns boxes keyed by page, which mergeDetectInfo then rewrites in place.
        DetectModel detectModel = new DetectModel(objectExtractor, totalPages, pages);
        return tbTableDetectService.detectTable(detectModel,detectServer);
    }


}
