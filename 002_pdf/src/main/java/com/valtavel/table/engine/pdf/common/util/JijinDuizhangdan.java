/*
 * Finds table regions page by page from ruling lines. For each page it extracts horizontal and
 * vertical rulings, keeps the longest vertical per exact top and joins verticals whose spans
 * overlap. A joined vertical counts as a table band when at least two wide horizontals lie along
 * it. Each band becomes a CoordSpec spanning the page's text horizontally and the vertical's span
 * vertically, unless it overlaps an earlier spec on the same page, which is stretched downward
 * instead. Results are appended to the caller's coordSpecs list.
 */
package com.valtavel.table.engine.pdf.common.util;

import com.valtavel.table.engine.pdf.v1.extraction.LatticeExtractor;
import com.valtavel.table.engine.pdf.v1.model.CoordSpec;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextElement;

public class JijinDuizhangdan {


    /**
     * <h3>通过 HV 线条识别表格区域</h3>
     * <p>该方法主要用于通过 HV 线条识别表格的区域，从而识别表格。</p>
     *
     * @param coordSpecs     表格区域
     * @param objectExtractor 页面信息
     * @param bufferedImages 渲染图片
     * @throws IOException IO 异常
     */
    public static void detectTableByHVLines(List<CoordSpec> coordSpecs, ObjectExtractor objectExtractor,
                                            Map<Integer, BufferedImage> bufferedImages) throws IOException {

        PageIterator pages = objectExtractor.extract();
        // 指示下标
        int index = 0;
        while (pages.hasNext()) {
            // A fresh empty PDDocument is opened for each page, handed to the line extraction and
            // closed when the page is done.
            try (PDDocument pdDocument = new PDDocument()) {
                Page page = pages.next();

                // Lines are sought over the whole page; a null result skips the page.
                Pair<List<Ruling>, List<Ruling>> linesPair = LatticeExtractor.extractHVLines(null,
                        pdDocument, page, new Rectangle(0, 0, page.width, page.height), bufferedImages, false);
                if (linesPair == null) {
                    continue;
                }

                // 获取行线
                List<Ruling> horizontalRulings = linesPair.getLeft();
                // 只保留left小于200的行线
                horizontalRulings = horizontalRulings.stream().filter(p -> p.getLeft() < 200).collect(Collectors.toList());

                // 获取列线
                List<Ruling> verticalRulings = linesPair.getRight();


                // Grouping uses the exact float top, so only verticals starting at the same y
                // compete, and the longest wins: lengths 100 and 300 at top 12 keep the 300 one.
                Map<Float, List<Ruling>> groupLines = verticalRulings.stream().collect(Collectors.groupingBy(Ruling::getTop));
                List<Ruling> finalVerticalRulings = new ArrayList<>();
                groupLines.forEach((k, v) -> {
                    if (v.size() > 0) {
                        if (k < 10) {
                            // 忽略top小于10的列线
                            return;
                        }
                        Ruling maxLengthLine = v.get(0);
                        for (int i1 = 1; i1 < v.size(); i1++) {
                            if (v.get(i1).length() > maxLengthLine.length()) {
                                maxLengthLine = v.get(i1);
                            }
                        }
                        finalVerticalRulings.add(maxLengthLine);
                    }
                });

                if (finalVerticalRulings.size() == 0) {
                    continue;
                }

                List<Ruling> vRulings = new ArrayList<>();
                // 这里合并有交集的列线
                {
                    // Each vertical is folded into the first kept entry whose span overlaps or
                    // touches it, which widens that entry's top and bottom in place; with no such
                    // entry it starts a new one.
                    for (Ruling line : finalVerticalRulings) {
                        // 判定当前线是否与 vRulings 中的线有交集，有交集的话，合并
                        boolean contained = false;
                        for (int i = 0; i < vRulings.size(); i++) {
                            Ruling tmpLine = vRulings.get(i);
                            if (line.getBottom() < tmpLine.getTop() || tmpLine.getBottom() < line.getTop()) {
                                // 不存在交集
                                continue;
                            }
                            vRulings.get(i).setTop(Math.min(tmpLine.getTop(), line.getTop()));
                            vRulings.get(i).setBottom(Math.max(tmpLine.getBottom(), line.getBottom()));
                            contained = true;
                            break;
                        }
                        if (!contained) {
                            vRulings.add(line);
                        }
                    }
                }


                for (Ruling line : vRulings) {
                    // 这里来对当前的VLine进行表格的重新提取
                    // 统计V线上下5像素范围内、宽度超过页面70%的H线，2条以上
                    int count = 0;
                    // The window reaches 5 units past each end: a vertical from 100 to 300 counts
                    // horizontals with top in 95..305 that are wider than 70% of the page, e.g.
                    // over 420 on a 600-wide page. The early break assumes horizontalRulings is
                    // ordered by top.
                    float top = line.getTop() - 5F;
                    float bottom = line.getBottom() + 5F;
                    for (Ruling hline : horizontalRulings) {
                        if (hline.getTop() > bottom) {
                            break;
                        }
                        if (hline.getTop() >= top) {
                            if (hline.getWidth() > page.getWidth() * 0.70) {
                                count++;
                            }
                        }
                    }

                    // At least two such wide horizontals are needed to treat the vertical's span
                    // as a table.
                    if (count > 1) {
                        // 当前有交集于当前的表格区域
                        CoordSpec spec = new CoordSpec();
                        spec.setPage(page.getPageNumber());
                        List<TextElement> text = page.getText();
                        // A page with no text gives no bounds, so this vertical is skipped.
                        if (text.size() == 0) {
                            // 空页面
                            continue;
                        }
                        // The horizontal extent comes from the bounds of all text on the page, not
                        // from the rulings.
                        Rectangle minimal = Utils.bounds(text);
                        spec.x1 = minimal.getLeft();
                        spec.x2 = minimal.getRight();
                        spec.y1 = line.getTop();
                        spec.y2 = line.getBottom();

                        // 判定当前的是否与已经提取的Region有高度上的重叠，若不重叠
                        // 则加入提取的队列
                        boolean contained = false;
                        for (int i = 0; i < coordSpecs.size(); i++) {
                            CoordSpec tmpSpec = coordSpecs.get(i);

                            // Specs that overlap in height on the same page are extended downward
                            // instead of adding a new one.
                            if (tmpSpec.y1 >= spec.y2 || spec.y1 >= tmpSpec.y2) {
                                continue;
                            }
                            if (tmpSpec.getPage() != page.getPageNumber()) {
                                // 非同一页的元素
                                continue;
                            }
                            contained = true;
                            // Only y2 grows; the existing spec keeps its y1 even when the new band
                            // starts higher.
                            tmpSpec.y2 = Math.max(spec.y2, tmpSpec.y2);
                            tmpSpec.width = tmpSpec.x2 - tmpSpec.x1;
                            tmpSpec.height = tmpSpec.y2 - tmpSpec.y1;
                            break;
                        }
                        if (!contained) {
                            spec.width = spec.x2 - spec.x1;
                            spec.height = spec.y2 - spec.y1;
                            // index counts from 0 on each call, whatever specs the list already
                            // holds.
                            spec.specIndex = index++;
                            coordSpecs.add(spec);
                        }

                    }
                }

            }
        }
    }

}
