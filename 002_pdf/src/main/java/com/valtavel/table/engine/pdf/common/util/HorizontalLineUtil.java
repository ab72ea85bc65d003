/*
 * Rebuilds a table grid from text lines and column rulings. Row separators go in the gaps between
 * text lines and are split further inside cells that hold several text lines. Tabula then forms
 * cells from them, cells straddled by one text chunk are merged, and the grid lines are read back
 * from the merged cells' edges. Rulings are bucketed by their coordinate truncated to an int, and
 * overlapping ones in a bucket are joined. The vertical list passed in is sorted and finally
 * overwritten with the cleaned verticals, so it is a second output beside the returned
 * horizontals.
 */
package com.valtavel.table.engine.pdf.common.util;

import com.valtavel.table.engine.pdf.v1.extraction.LatticeExtractor;

import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import technology.tabula.Cell;
import technology.tabula.Line;
import technology.tabula.Page;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.Utils;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

public final class HorizontalLineUtil {

    public static List<Ruling> getHorizontalRulings3(Rectangle miniBounds, List<Line> lines, List<Ruling> verticalRulings, Page page) throws IOException {
        // 根据列线进行H线提取
        verticalRulings.sort((o1, o2) -> Float.compare(o1.getLeft(), o2.getLeft()));

        List<Ruling> rulings = new ArrayList<>();
        // 首先加入上下两条边
        float bottom = miniBounds.getBottom();
        float top = miniBounds.getTop();
        float left = miniBounds.getLeft();
        float right = miniBounds.getRight();
        Ruling ruling = new Ruling(new Point2D.Float(left, top), new Point2D.Float(right, top));
        rulings.add(ruling);
        ruling = new Ruling(new Point2D.Float(left, bottom), new Point2D.Float(right, bottom));
        rulings.add(ruling);

        // 根据每个Line的边界进行H的提取
        for (int i = 0; i < lines.size() - 1; i++) {
            Line line_1 = lines.get(i);
            Line line_2 = lines.get(i + 1);
            float y = line_1.getBottom() + (line_2.getTop() - line_1.getBottom()) / 2;
            Ruling tmp = new Ruling(new Point2D.Float(left, y), new Point2D.Float(right, y));
            rulings.add(tmp);
        }

        // Debug drawing is wired to page 249 only; DebugUtil ignores every other page.
        DebugUtil.debuggerLine(page, verticalRulings, new ArrayList<>(), 249);

        rulings.sort(Comparator.comparing(Ruling::getTop));

        // 根据列线进行Line的截断操作
        List<Ruling> tmpRulings = new ArrayList<>();
        // 对每个列线和行线进行遍历
        for (int i = 0; i < verticalRulings.size() - 1; i++) {
            Ruling v1 = verticalRulings.get(i);
            Ruling v2 = verticalRulings.get(i + 1);
            for (int j = 0; j < rulings.size() - 1; j++) {
                Ruling h1 = rulings.get(j);
                Ruling h2 = rulings.get(j + 1);
                // The cell spans from v1's left to v2's right and from h1's top to h2's bottom;
                // Cell takes top, left, width, height in that order.
                Cell cell = new Cell(h1.getTop(), v1.getLeft(), v2.getRight() - v1.getLeft(), h2.getBottom() - h1.getTop());
                // 获取对应的Line
                Line line = lines.get(j);
                List<TextChunk> textChunks = line.getTextElements();
                List<TextChunk> intersects = new ArrayList<>();
                for (TextChunk textChunk : textChunks) {
                    if (cell.intersects(textChunk.getBounds2D())) {
                        // 存在交集
                        intersects.add(textChunk);
                    }
                }
                // Only a cell crossed by two or more chunks can hold several text lines worth
                // separating.
                if (intersects.size() > 1) {
                    List<Line> tmpLines = TextChunk.groupByLines(intersects);
                    // 获取当前cell内文本的行数
                    int size = tmpLines.size();
                    tmpLines.sort(Comparator.comparing(Rectangle::getTop));
                    // 按照当前cell进行上下的平分处理
                    if (size > 1) {
                        double tmpHeight = cell.getHeight() / (double) size;
                        for (int k = 0; k < size - 1; k++) {
                            double y = cell.getTop() + tmpHeight * (k + 1);
                            Line line_1 = tmpLines.get(k);
                            Line line_2 = tmpLines.get(k + 1);
                            // 无效线
                            if (y < line_1.getBottom() || y > line_2.getTop()) {
                                y = line_1.getBottom() + (line_2.getTop() - line_1.getBottom()) / 2;
                            }
                            // The split spans only the current column, so the row stays whole in
                            // the other columns.
                            Ruling tmp = new Ruling(new Point2D.Float(v1.getLeft(), (float) y), new Point2D.Float(v2.getRight(), (float) y));
                            tmpRulings.add(tmp);
                        }
                    }
                }
            }
        }
        rulings.addAll(tmpRulings);
        rulings.sort((o1, o2) -> {
            if (o1.getTop() == o2.getTop()) {
                return Float.compare(o1.getLeft(), o2.getLeft());
            }
            return Float.compare(o1.getTop(), o2.getTop());
        });
        // Rulings whose tops truncate to the same int share a bucket, e.g. 100.2 and 100.9 but not
        // 99.9; overlapping pieces in each bucket are then joined.
        Map<Integer, List<Ruling>> hCollect2 = rulings.stream().collect(Collectors.groupingBy(r -> (int) r.getTop()));
        cleanHlineByCollect(hCollect2);
        rulings.clear();
        hCollect2.forEach((k, v) -> rulings.addAll(v));

        List<Cell> cells = SpreadsheetExtractionAlgorithm.findCells(rulings, verticalRulings);
        DebugUtil.debuggerRect(page, cells.stream().map(RectangularShape::getBounds).collect(Collectors.toList()), 249);

        List<TextChunk> textChunks = new ArrayList<>();
        lines.forEach(line -> textChunks.addAll(line.getTextElements()));

        // In row-major order, cells i and i+1 are left/right neighbours whenever they share a row,
        // which both passes below rely on.
        cells.sort((o1, o2) -> {
            if (o1.getTop() == o2.getTop()) {
                return Float.compare(o1.getLeft(), o2.getLeft());
            }
            return Float.compare(o1.getTop(), o2.getTop());
        });

        for (int i = 0; i < cells.size() - 1; i++) {
            Cell cell = cells.get(i);
            Cell next = cells.get(i + 1);
            // Nearly equal edges are snapped to match exactly, so the merge below unions
            // contiguous boxes.
            if (Utils.feq(cell.getRight(), next.getLeft())) {
                // 相连
                next.setLeft(cell.getRight());
            }
        }

        // Merges a cell with its successor when one text chunk straddles both: the chunk must
        // intersect each cell and overlap it by at least 20% of the smaller of the two sizes, both
        // horizontally and vertically. Example: cell width 50, chunk width 30 and horizontal
        // overlap 8 give 8/30 ≈ 0.27, which is enough.
        for (int i = 0; i < cells.size() - 1; i++) {
            Cell cell = cells.get(i);
            Cell next = cells.get(i + 1);
            for (TextChunk textChunk : textChunks) {
                // 针对当前的文本多
                float delta1 = Math.min(cell.width, textChunk.width);
                float delta2 = Math.min(next.width, textChunk.width);
                boolean flag1 = textChunk.horizontalOverlap(cell) / delta1 >= 0.20;
                boolean flag2 = textChunk.horizontalOverlap(next) / delta2 >= 0.20;

                // 针对当前行，需要判定一下是否在同一个行
                float hDelta1 = Math.min(cell.height, textChunk.height);
                float hDelta2 = Math.min(next.height, textChunk.height);
                boolean hFlag1 = textChunk.verticalOverlap(cell) / hDelta1 >= 0.20;
                boolean hFlag2 = textChunk.verticalOverlap(next) / hDelta2 >= 0.20;

                if (hFlag1 && hFlag2 && textChunk.intersects(cell) && flag1 && textChunk.intersects(next) && flag2) {
                    cell.merge(next);
                    cells.remove(i + 1);
                    // Stepping back tests the enlarged cell against its new neighbour; from i = 0
                    // the loop increment brings it back to 0.
                    i--;
                    break;
                }
            }
        }

        Set<Ruling> hLines = new HashSet<>();
        Set<Ruling> vLines = new HashSet<>();
        // The grid is rebuilt from the edges of every surviving cell, so merged cells leave no
        // inner separator.
        addLineByCell(cells, hLines, vLines);

        List<Ruling> vLineList = new ArrayList<>(vLines);
        vLineList.sort((o1, o2) -> {
            if (o1.getLeft() == o2.getLeft()) {
                return Float.compare(o1.getTop(), o2.getTop());
            } else {
                return Float.compare(o1.getLeft(), o2.getLeft());
            }
        });
        List<Ruling> hLineList = new ArrayList<>(hLines);
        hLineList.sort((o1, o2) -> {
            if (o1.getTop() == o2.getTop()) {
                return Float.compare(o1.getLeft(), o2.getLeft());
            } else {
                return Float.compare(o1.getTop(), o2.getTop());
            }
        });

        // Verticals are bucketed by truncated x and horizontals by truncated y; the sort above
        // sets the order inside each bucket.
        Map<Integer, List<Ruling>> vCollect = vLineList.stream().collect(Collectors.groupingBy(r -> (int) r.getLeft()));
        Map<Integer, List<Ruling>> hCollect = hLineList.stream().collect(Collectors.groupingBy(r -> (int) r.getTop()));

        vCollect.forEach((k, v) -> Ruling.collapseOrientedRulings(v));
        hCollect.forEach((k, v) -> Ruling.collapseOrientedRulings(v));

        vCollect.forEach((k, v) -> {
            for (int i1 = 0; i1 < v.size() - 1; i1++) {
                Ruling r1 = v.get(i1);
                Ruling r2 = v.get(i1 + 1);
                // Consecutive verticals in a bucket whose y ranges overlap or touch become one
                // ruling at r1's x spanning both, e.g. 10..50 and 40..80 give 10..80; i1-- retests
                // the result against the next one.
                if (Math.min(r1.getY2(), r2.getY2()) >= Math.max(r1.getY1(), r2.getY1())) {
                    // 两条线有交集
                    // 取最大的长度，以r1为基准
                    float l = r1.getLeft();
                    float t = Math.min(r1.getTop(), r2.getTop());
                    float b = Math.max(r1.getBottom(), r2.getBottom());
                    Ruling tmp = new Ruling(new Point2D.Float(l, t), new Point2D.Float(l, b));
                    v.set(i1, tmp);
                    v.remove(i1 + 1);
                    i1--;
                }
            }
        });

        cleanHlineByCollect(hCollect);

        hLineList.clear();
        // Buckets are flattened in ascending key order, so results run top to bottom, or left to
        // right for the verticals.
        hCollect.keySet().stream().sorted(Integer::compareTo).forEach(p -> {
            hLineList.addAll(hCollect.get(p));
        });

        vLineList.clear();
        vCollect.keySet().stream().sorted(Integer::compareTo).forEach(p -> {
            vLineList.addAll(vCollect.get(p));
        });

        // The caller's list gets the cleaned verticals in place of the ones passed in.
        verticalRulings.clear();
        verticalRulings.addAll(vLineList);
        LatticeExtractor.cleanVLines2(verticalRulings);
        LatticeExtractor.cleanHLines2(hLineList);

        DebugUtil.debuggerLine(page, verticalRulings, hLineList, 249);
        return hLineList;
    }

    /**
     * Each cell adds its left and right edges as vertical rulings and its top and bottom edges as
     * horizontal ones.
     */
    private static void addLineByCell(List<Cell> cells, Set<Ruling> hLines, Set<Ruling> vLines) {
        for (Cell cell : cells) {
            Ruling lr = RulingUtils.rulingByPoint(cell.getLeft(), cell.getTop(),
                    cell.getLeft(), cell.getBottom());
            vLines.add(lr);

            Ruling rr = RulingUtils.rulingByPoint(cell.getRight(), cell.getTop(),
                    cell.getRight(), cell.getBottom());
            vLines.add(rr);

            Ruling tr = RulingUtils.rulingByPoint(cell.getLeft(), cell.getTop(),
                    cell.getRight(), cell.getTop());
            hLines.add(tr);

            Ruling br = RulingUtils.rulingByPoint(cell.getLeft(), cell.getBottom(),
                    cell.getRight(), cell.getBottom());
            hLines.add(br);
        }
    }

    /**
     * Inside each bucket, joins consecutive horizontals whose x ranges overlap or touch into one
     * at r1's top, from the smaller left to the larger right: 0..50 and 40..90 give 0..90, while
     * 0..50 and 60..90 stay apart. Only neighbours are compared, so buckets should be sorted by
     * left, and lists are changed in place, so they must be mutable.
     */
    public static void cleanHlineByCollect(Map<Integer, List<Ruling>> hCollect) {
        hCollect.forEach((k, v) -> {
            for (int i1 = 0; i1 < v.size() - 1; i1++) {
                Ruling r1 = v.get(i1);
                Ruling r2 = v.get(i1 + 1);
                if (Math.min(r1.getX2(), r2.getX2()) >= Math.max(r1.getX1(), r2.getX1())) {
                    // 两条线有交集
                    // 取最大的长度，以r1为基准
                    float t = r1.getTop();
                    // 返回该组距离最小的left
                    float l = Math.min(r1.getLeft(), r2.getLeft());
                    float r = Math.max(r1.getRight(), r2.getRight());
                    Ruling tmp = new Ruling(new Point2D.Float(l, t), new Point2D.Float(r, t));
                    v.set(i1, tmp);
                    v.remove(i1 + 1);
                    i1--;
                }
            }
        });
    }

    private HorizontalLineUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
