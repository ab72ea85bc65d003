package com.valtavel.table.engine.pdf.v1.util;

import technology.tabula.Rectangle;

/**
 * Rectangle helpers over doubles; array forms use {x, y, width, height}.
 */
public class ShapeUtil {
    private ShapeUtil() {
        throw new IllegalStateException("utility class");
    }

    /**
     * 判断两个矩形是否相交
     *
     * @param x01 矩形1x左边界
     * @param x02 矩形1x右边界
     * @param y01 矩形1y上边界
     * @param y02 矩形1y下边界y
     * @param x11 矩形2x左边界x
     * @param x12 矩形2x右边界
     * @param y11 矩形2y上边界
     * @param y12 矩形2y下边界
     * @return 矩形相交与否
     */
    public static boolean isRectIntersect(double x01, double x02, double y01, double y02, double x11, double x12, double y11, double y12) {
        // Compares centre distance with half-widths, both doubled: two spans overlap when |sum of
        // ends₁ − sum of ends₂| ≤ length₁ + length₂. Example: [0,4] and [3,7] give |4−10| = 6 ≤
        // 4+4, so they overlap.
        double zx = Math.abs(x01 + x02 - x11 - x12);
        double x = Math.abs(x01 - x02) + Math.abs(x11 - x12);
        double zy = Math.abs(y01 + y02 - y11 - y12);
        double y = Math.abs(y01 - y02) + Math.abs(y11 - y12);
        // Touching edges count as intersecting because of the <=.
        return zx <= x && zy <= y;
    }

    /**
     * 根据两个矩形顶点，生成一个矩形的顶点
     *
     * @param x01 矩形1x左边界
     * @param x02 矩形1x右边界
     * @param y01 矩形1y上边界
     * @param y02 矩形1y下边界y
     * @param x11 矩形2x左边界x
     * @param x12 矩形2x右边界
     * @param y11 矩形2y上边界
     * @param y12 矩形2y下边界
     * @return 矩形坐标
     */
    public static double[] get(double x01, double x02, double y01, double y02, double x11, double x12, double y11, double y12) {
        double minX = min(x01, x02, x11, x12);
        double maxX = max(x01, x02, x11, x12);
        double minY = min(y01, y02, y11, y12);
        double maxY = max(y01, y02, y11, y12);
        // Returns the bounding box of both rectangles as {x, y, width, height}. Example: boxes
        // (0,0)-(2,2) and (1,1)-(5,3) give {0, 0, 5, 3}.
        return new double[]{minX, minY, maxX - minX, maxY - minY};
    }

    public static double[] get(double[] last, double[] crt) {
        return get(last[0], last[0] + last[2], last[1], last[1] + last[3], crt[0], crt[0] + crt[2], crt[1], crt[1] + crt[3]);
    }

    private static double min(double x01, double x02, double x11, double x12) {
        double minX = Math.min(x01, x02);
        minX = Math.min(minX, x11);
        minX = Math.min(minX, x12);
        return minX;
    }

    private static double max(double x01, double x02, double x11, double x12) {
        double max = Math.max(x01, x02);
        max = Math.max(max, x11);
        max = Math.max(max, x12);
        return max;
    }

    public static boolean isRectIntersect(double[] last, double[] crt) {
        return isRectIntersect(last[0], last[0] + last[2], last[1], last[1] + last[3], crt[0], crt[0] + crt[2], crt[1], crt[1] + crt[3]);
    }

    public static Rectangle doubleArea2Rect(double[] area) {
        // Rectangle takes top, left, width, height, so index 1 (y) goes first and index 0 (x)
        // second.
        return new Rectangle((float) area[1], (float) area[0], (float) area[2], (float) area[3]);
    }
}
