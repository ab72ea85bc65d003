/*
 * Converts tabula Rectangles to and from a [left, top, width, height] double array, and builds
 * them from integer corner arrays scaled down by a factor.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import technology.tabula.Rectangle;

public class RectangleUtil {

    public static Rectangle fromDoubleArray(double[] arr) {
        if (null == arr || arr.length < 4) {
            // Null or short input yields an empty rectangle at the origin instead of failing.
            return new Rectangle(0, 0, 0, 0);
        }
        return new Rectangle((float) arr[1], (float) arr[0],
                (float) arr[2], (float) arr[3]);
    }

    public static double[] toDoubleArray(Rectangle r) {
        if (null == r) return new double[4];

        return new double[]{r.getLeft(), r.getTop(), r.getWidth(),
                r.getHeight()};
    }

    public static Rectangle getRectangleFromArray(int scale, int[] ints) {
        // Integer division truncates each corner: scale 2 with [10,21,30,41] gives left 5, top 10,
        // width 10, height 10. A scale of 0 throws ArithmeticException.
        int x1 = ints[0] / scale;
        int y1 = ints[1] / scale;
        int x2 = ints[2] / scale;
        int y2 = ints[3] / scale;
        return new Rectangle(y1, x1, x2 - x1, y2 - y1);
    }

    public static List<Rectangle> normalize(List<int[]> coordList, int scale) {
        if (coordList.isEmpty()) {
            return new ArrayList<>();
        }
        return coordList.stream().map(ints -> getRectangleFromArray(scale, ints)).collect(Collectors.toList());
    }
}
