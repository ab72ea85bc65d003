/*
 * Geometry helpers over float coordinates: interval overlap and containment tests, centre points
 * and centre distance for text element bounds, and the overlap ratio of two segments.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.awt.Rectangle;

import technology.tabula.TextElement;

public class PositionUtil {
    /**
     * 判断线段段是否重叠
     */
    public static boolean isOverlap(float mx1, float mx2, float nx1, float nx2) {
        // Endpoints may come in either order, and touching intervals count as overlapping, so
        // [1,3] and [3,5] give true.
        if (Math.max(mx1, mx2) < Math.min(nx1, nx2)) {
            return false;
        } else if (Math.min(mx1, mx2) > Math.max(nx1, nx2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断线段list是否重叠
     */
    public static boolean isOverlap(float[] currentTopAndBottom, float[] nextTopAndBottom) {
        return isOverlap(currentTopAndBottom[0], currentTopAndBottom[1], nextTopAndBottom[0], nextTopAndBottom[1]);
    }

    /**
     * 两者中是否有一个包含另一个
     */
    public static boolean isContains(float[] positionA, float[] positionB) {
        // Each array is [start, end] and values are cut to int first, so [0.9, 5.2] and [0.2, 5.8]
        // both become [0, 5] and contain each other.
        return (int) (positionA[0]) <= (int) (positionB[0]) && (int) (positionA[1]) >= (int) (positionB[1]) || (int) (positionB[0]) <= (int) (positionA[0]) && (int) (positionB[1]) >= (int) (positionA[1]);
    }

    public static float distanceOfCenter(TextElement te1, TextElement te2) {
        float[] pt1 = getCenterPt(te1.getBounds());
        float[] pt2 = getCenterPt(te2.getBounds());

        float x1 = pt1[0];
        float y1 = pt1[1];
        float x2 = pt2[0];
        float y2 = pt2[1];

        double ap = Math.pow((y2 - y1), 2);
        double bp = Math.pow((x2 - x1), 2);

        return (float) Math.pow((ap + bp), 0.5);
    }


    public static float[] getCenterPt(Rectangle rectangle) {
        float x = rectangle.x;
        float w = rectangle.width;
        float y = rectangle.y;
        float h = rectangle.height;
        return new float[]{w / 2 + x, h / 2 + y};
    }

    public static float segmentOverlapRatio(float mx1, float mx2, float nx1, float nx2) {
        float delta = Math.min(mx2 - mx1, nx2 - nx1);
        float overlapLength = Math.max(0, Math.min(mx2, nx2) - Math.max(mx1, nx1));
        // Overlap is divided by the shorter segment: [0,10] and [5,20] give 5/10 = 0.5. A
        // zero-length segment makes this 0/0, which yields NaN.
        return overlapLength / delta;
    }
}
