/*
 * Reads page geometry from a PDF through a tabula ObjectExtractor and, when a detection server is
 * given, asks a CascadeTableDetection for table boxes on each page. Both methods walk the
 * extractor's PageIterator once and build one PageInfo per page from a base with left and top set
 * to 0, adding the page's width, height and number. detectTable also sends each page to the
 * detector at scale 2, turns the bordered and borderless results into rectangles via TableUtil,
 * and stores them as double arrays keyed by page number.
 */
package com.valtavel.table.pdfextract.service.impl;

import com.valtavel.table.engine.pdf.common.detection.CascadeTableDetection;
import com.valtavel.table.engine.pdf.common.detection.TableDetectModel;
import com.valtavel.table.engine.pdf.v1.util.RectangleUtil;
import com.valtavel.table.engine.pdf.v1.util.StringUtil;
import com.valtavel.table.pdfextract.model.DetectModel;
import com.valtavel.table.pdfextract.model.PageInfo;
import com.valtavel.table.pdfextract.service.TbTableDetectService;
import com.valtavel.table.pdfextract.util.TableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Rectangle;

public class TbTableDetectServiceImpl implements TbTableDetectService {
    private static final Logger log = LoggerFactory.getLogger(TbTableDetectServiceImpl.class);


    @Override
    public List<PageInfo> detectTableByLiuSHui(DetectModel detectModel) {
        ObjectExtractor objectExtractor = detectModel.getExtractor();
        // extract() with no arguments iterates every page of the document.
        PageIterator it = objectExtractor.extract();
        List<PageInfo> pageInfos = new ArrayList<>();
        PageInfo pageInfoBase = new PageInfo();
        pageInfoBase.setL(0);
        pageInfoBase.setT(0);
        while (it.hasNext()) {
            Page page = it.next();
            // Each page starts from the shared base so left and top stay 0; only size and page
            // number differ per page.
            PageInfo pageInfo = pageInfoBase.clone();
            pageInfo.setW((float) page.getWidth());
            pageInfo.setH((float) page.getHeight());
            pageInfo.setPage(page.getPageNumber());
            pageInfos.add(pageInfo);
        }
        return pageInfos;
    }

    @Override
    public Map<Integer, List<double[]>> detectTable(DetectModel detectModel, String detectServer) {

        int totalPages = detectModel.getTotalPage();
        ObjectExtractor objectExtractor = detectModel.getExtractor();
        // With no server configured, no detection is tried and an empty map is returned instead of
        // null.
        if (StringUtil.isEmpty(detectServer)) {
            return Collections.emptyMap();
        }
        // The total page count only sizes the map; it does not add a key for every page.
        Map<Integer, List<double[]>> detect = new HashMap<>(totalPages);
        CascadeTableDetection detector = new CascadeTableDetection();
        detector.setDetectServer(detectServer);
        PageIterator it;
        List<Integer> pages = detectModel.getPages();
        // A non-empty page list limits detection to those pages; null or empty means the whole
        // document.
        if (pages != null && !pages.isEmpty()) {
            it = objectExtractor.extract(pages);
        } else {
            it = objectExtractor.extract();
        }
        //表格检测，图片分辨率 倍数
        int scale = 2;
        //表格检测数据
        List<PageInfo> pageInfos = new ArrayList<>();
        PageInfo pageInfoBase = new PageInfo();
        pageInfoBase.setL(0);
        pageInfoBase.setT(0);
        while (it.hasNext()) {
            Page page = it.next();
            PageInfo pageInfo = pageInfoBase.clone();
            pageInfo.setW((float) page.getWidth());
            pageInfo.setH((float) page.getHeight());
            pageInfo.setPage(page.getPageNumber());
            pageInfos.add(pageInfo);

            int pageNumber = page.getPageNumber();
            try {
                // A failure for one page, in the detector or in the conversion, is swallowed and
                // that page gets no key, so a missing key means no result while an empty list
                // means no tables were found.
                TableDetectModel tableDetectModel = detector.detect(page, scale);
                List<Rectangle> rectangles = TableUtil.getRectangles(scale, tableDetectModel);
                List<double[]> doubles = rectangles.stream().map(RectangleUtil::toDoubleArray).collect(Collectors.toList());
                detect.put(pageNumber, doubles);
            } catch (Exception e) {
                continue;
            }
        }
        return detect;
    }

}
