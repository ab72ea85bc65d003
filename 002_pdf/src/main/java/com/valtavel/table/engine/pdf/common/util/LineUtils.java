/*
 * Measures and cuts rulings against a one-dimensional interval from line[0] to line[1], on x for
 * horizontals or on y for verticals. The ratio methods feed the cut methods, which remove the
 * covered part of each ruling and keep what sticks out.
 */
package com.valtavel.table.engine.pdf.common.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import technology.tabula.Ruling;

public class LineUtils {
    /**
     * Overlap length divided by the shorter of the two lengths, so 1 means the shorter one lies
     * fully inside the other: ruling x 0..100 against 50..70 gives 20/20 = 1. No overlap, or zero
     * length on either side, gives 0.
     */
    public static float horizontalOverlapRatio(final Ruling r1, final float[] line) {
        float lg = Math.min(r1.getWidth(), line[1] - line[0]);
        if (lg == 0) {
            return 0;
        }
        float l = Math.max(0, Math.min(r1.x2, line[1]) - Math.max(r1.x1, line[0]));
        return l / lg;
    }

    public static float verticalOverlapRatio(final Ruling r1, final float[] line) {
        float lg = Math.min(r1.y2 - r1.y1, line[1] - line[0]);
        if (lg == 0) {
            return 0;
        }
        float l = Math.max(0, Math.min(r1.y2, line[1]) - Math.max(r1.y1, line[0]));
        return l / lg;
    }

    /**
     * Returns a new list: rulings clear of the interval pass unchanged, rulings lying within it
     * are dropped, and the others keep only the parts outside it that are at least 0.1 long.
     * Example: ruling 0..100 against 50..70 has ratio 1 but is wider, so it becomes 0..50 and
     * 70..100.
     */
    public static List<Ruling> cutHorizontalRulings(List<Ruling> r, final float[] line) {
        List<Ruling> tmp = new ArrayList<>();
        for (int i1 = 0; i1 < r.size(); i1++) {
            Ruling tslr = r.get(i1);
            float ratio = horizontalOverlapRatio(tslr, line);
            if (ratio == 0) {
                tmp.add(tslr);
            } else if (ratio == 1 && tslr.getWidth() <= line[1] - line[0]) {
                // 这里直接将当前元素remove掉
            } else {
                // 可能存在截断
                // 在left之前
                if (tslr.x1 < line[0] && line[0] - tslr.x1 >= 0.1) {
                    // 截断
                    Ruling tmpR2 = new Ruling(new Point2D.Float(tslr.x1, tslr.y1),
                            new Point2D.Float(line[0], tslr.y2));
                    tmp.add(tmpR2);
                }

                if (tslr.x2 > line[1] && tslr.x2 - line[1] >= 0.1) {
                    // 截断
                    Ruling tmpR2 = new Ruling(new Point2D.Float(line[1], tslr.y1),
                            new Point2D.Float(tslr.x2, tslr.y2));
                    tmp.add(tmpR2);
                }
            }
        }
        return tmp;
    }

    /**
     * Works like the horizontal cut but on y; the kept pieces reuse x1 at both ends.
     */
    public static List<Ruling> cutVerticalRulings(List<Ruling> r, float[] line) {
        List<Ruling> tmp = new ArrayList<>();
        for (int i1 = 0; i1 < r.size(); i1++) {
            Ruling tslr = r.get(i1);
            float ratio = verticalOverlapRatio(tslr, line);
            if (ratio == 0) {
                tmp.add(tslr);
            } else if (ratio == 1 && tslr.getHeight() <= line[1] - line[0]) {
                // 这里直接将当前元素remove掉
            } else {
                // 可能存在截断
                // 在top之前
                if (tslr.y1 < line[0] && line[0] - tslr.y1 >= 0.1) {
                    // 截断
                    Ruling tmpR2 = new Ruling(new Point2D.Float(tslr.x1, tslr.y1),
                            new Point2D.Float(tslr.x1, line[0]));
                    tmp.add(tmpR2);
                }

                if (tslr.y2 > line[1] && tslr.y2 - line[1] >= 0.1) {
                    // 截断
                    Ruling tmpR2 = new Ruling(new Point2D.Float(tslr.x1, line[1]),
                            new Point2D.Float(tslr.x1, tslr.y2));
                    tmp.add(tmpR2);
                }
            }
        }
        return tmp;
    }
}
