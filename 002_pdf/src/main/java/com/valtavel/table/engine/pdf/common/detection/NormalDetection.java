/*
 * Finds table regions page by page with the shared NDA_LATTICE detector and collects them into a
 * map from page number to region arrays sorted top to bottom. Every public entry point ends in
 * doWork: the path-based variants open the PDF themselves, close the extractor and document in
 * finally and only log an IOException, while the extractor-based variants leave closing to the
 * caller. A page gets no entry when detection finds nothing or throws.
 */
package com.valtavel.table.engine.pdf.common.detection;

import com.valtavel.table.base.util.IOUtils;
import com.valtavel.table.engine.pdf.v1.util.RectangleUtil;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Rectangle;

/**
 * @description 表格识别实现
 */
public class NormalDetection implements Detector {


    private static final Logger log = LoggerFactory.getLogger(NormalDetection.class);

    /**
     * 一个文件中包含多个页面，每个页面都是都多个表格组成
     * 按照y坐标排序
     */
    private static List<double[]> getAreas(List<Rectangle> areas) {
        // Each rectangle becomes a double array ordered by element 1 ascending, the y value, so a
        // region at y=80 comes before one at y=300.
        return areas.stream().map(RectangleUtil::toDoubleArray)
                .sorted(Comparator.comparingDouble(o -> o[1]))
                .collect(Collectors.toList());
    }

    /**
     * 表格检测
     *
     * @param objectExtractor pdf解析
     * @return 表格区域
     */
    @Override
    public Map<Integer, List<double[]>> detect(ObjectExtractor objectExtractor) {
        return detectFromExtractor(objectExtractor);
    }

    /**
     * 表格检测
     *
     * @param pdfPath pdf路径
     * @return 表格区域
     */
    @Override
    public Map<Integer, List<double[]>> detect(String pdfPath) {
        PDDocument pdDocument = null;
        ObjectExtractor extractor = null;
        try {
            pdDocument = Utils.openPdf(pdfPath, "");
            // read pdf
            extractor = new ObjectExtractor(pdDocument);
            return detect(extractor);
        } catch (IOException e) {
            log.error("", e);
        } finally {
            IOUtils.closeResources(extractor, pdDocument);
        }
        // Reached only after an IOException, so callers get an empty map, the same result as a PDF
        // with no tables.
        return new HashMap<>(0);
    }

    /**
     * 表格检测
     *
     * @param tableAreas 检测结果
     * @param pdfPath    pdf路径
     */
    @Override
    public void detect(Map<Integer, List<double[]>> tableAreas, String pdfPath) {
        PDDocument pdDocument = null;
        ObjectExtractor extractor = null;
        try {
            pdDocument = Utils.openPdf(pdfPath, "");
            // read pdf
            extractor = new ObjectExtractor(pdDocument);
            // Results are written into the caller's map, and put replaces any entry already held
            // for the same page number.
            doWork(extractor, tableAreas);
        } catch (IOException e) {
            log.error("", e);
        } finally {
            IOUtils.closeResources(extractor, pdDocument);
        }
    }

    /**
     * 表格检测
     *
     * @param tableAreas      检测结果
     * @param objectExtractor pdf解析
     */
    @Override
    public void detect(Map<Integer, List<double[]>> tableAreas, ObjectExtractor objectExtractor) {
        doWork(objectExtractor, tableAreas);

    }

    /**
     * 表格检测
     *
     * @param objectExtractor pdf解析
     * @return 表格区域
     */
    private Map<Integer, List<double[]>> detectFromExtractor(ObjectExtractor objectExtractor) {
        // 300 is only the initial capacity; the map grows as needed.
        Map<Integer, List<double[]>> tableAreas = new HashMap<>(300);
        doWork(objectExtractor, tableAreas);
        return tableAreas;
    }

    private void doWork(ObjectExtractor objectExtractor, Map<Integer, List<double[]>> tableAreas) {
        long start = System.currentTimeMillis();
        PageIterator pages = objectExtractor.extract();
        while (pages.hasNext()) {
            Page page = pages.next();
            long now = System.currentTimeMillis();
            // Logs progress at most about every 10 seconds: after 10.4 s the integer division
            // gives 10, a line is logged and start resets to now.
            if ((now - start) / 1000 >= 10) {
                start = now;
                log.info("current page is {}", page.getPageNumber());
            }
            List<Rectangle> areas;
            try {
                // An exception on one page is logged and that page skipped, so the remaining pages
                // are still processed.
                areas = NDA_LATTICE.detect(page);
            } catch (Exception ex) {
                log.error("detect table error,page is {}", page.getPageNumber(), ex);
                continue;
            }
            if (areas.isEmpty()) {
                continue;
            }
            tableAreas.put(page.getPageNumber(), getAreas(areas));
        }
    }

}
