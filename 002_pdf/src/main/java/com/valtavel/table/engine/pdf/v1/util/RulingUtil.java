/*
 * Normalizes lists of tabula Ruling segments in place. The fix methods swap endpoints so
 * horizontal segments run left to right and vertical ones top to bottom. sort orders segments
 * along the axis across the lines, and reduceRulings drops near-duplicates. Orientation for a
 * whole list is read from its first element, so each list should hold one orientation.
 * reduceRulings compares each segment only with the next four, so duplicates are caught reliably
 * only when sort has already placed them side by side.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.util.List;

import technology.tabula.Ruling;

public class RulingUtil {

    private RulingUtil(){
        // Throwing here stops instances from being created even through reflection.
        throw new IllegalStateException("Utility Class");
    }

    /**
     * 将倒转的水平线段还原
     */
    public static void fixHorizontalRulings(List<Ruling> rulingList) {
        // Only the Ruling objects are changed, not the list; a segment with x1 = 300 and x2 = 100
        // becomes x1 = 100 and x2 = 300.
        rulingList.stream().filter(ruling -> ruling.x1 > ruling.x2).forEach(ruling -> {
            float tmp = ruling.x1;
            ruling.x1 = ruling.x2;
            ruling.x2 = tmp;
        });
    }

    /**
     * 将倒转的垂直线段还原
     */
    public static void fixVerticalRulings(List<Ruling> rulingList) {
        rulingList.stream().filter(ruling -> ruling.y1 > ruling.y2).forEach(ruling -> {
            float tmp = ruling.y1;
            ruling.y1 = ruling.y2;
            ruling.y2 = tmp;
        });
    }

    /**
     * 去除集合中的重复元素(线段水平或垂直且重合)
     *
     * @param rulings 线段集合
     */
    public static void reduceRulings(List<Ruling> rulings) {
        if (rulings.isEmpty()) {
            return;
        }
        // The first ruling decides which coordinate, left or top, is compared for every pair.
        boolean vertical = isVertical(rulings);
        //遍历的深度
        int depth = 3;
        if (vertical) {
            for (int i = 0; i < rulings.size() - 1; i++) {
                Ruling current = rulings.get(i);
                List<Ruling> subList = rulings.subList(i + 1, rulings.size());
                for (int j = 0; j < subList.size() && j <= depth; j++) {
                    Ruling next = subList.get(j);
                    //线段为纵线，比较线段的left的误差是否在允许范围内
                    //比较线段的长度是否相同
                    if (Math.abs(current.getLeft() - next.getLeft()) <= 2 && Math.abs(current.length() - next.length()) <= 4) {
                        // The earlier segment of a matching pair is removed and the later one
                        // kept. For example, vertical segments at left 100.0 and 101.5 with
                        // lengths 200 and 203 match, so the first goes; i-- makes the element that
                        // slides into position i get checked next.
                        rulings.remove(i);
                        i--;
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < rulings.size() - 1; i++) {
                Ruling current = rulings.get(i);
                List<Ruling> subList = rulings.subList(i + 1, rulings.size());
                for (int j = 0; j < subList.size() && j <= depth; j++) {
                    Ruling next = subList.get(j);
                    //若为横线
                    //对比线段的top()的误差是否在允许范围内
                    //对比线段的长度是否在误差允许范围内
                    if (Math.abs(current.getTop() - next.getTop()) <= 2 && Math.abs(current.length() - next.length()) <= 4) {
                        rulings.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 对集合中的线段排序
     *
     * @param rulings 线段
     */
    public static void sort(List<Ruling> rulings) {
        if (rulings.isEmpty()) {
            return;
        }
        boolean vertical = isVertical(rulings);
        if (vertical) {
            // Vertical lines are ordered by x, then by top; ties on left rely on exact float
            // equality, so 100.0 and 100.01 are ordered by left alone.
            rulings.sort((o1, o2) -> {
                if (o1.getLeft() == o2.getLeft()) {
                    return Float.compare(o1.getTop(), o2.getTop());
                }
                return Float.compare(o1.getLeft(), o2.getLeft());
            });
        } else {
            rulings.sort((o1, o2) -> {
                if (o1.getTop() == o2.getTop()) {
                    return Float.compare(o1.getLeft(), o2.getLeft());
                }
                return Float.compare(o1.getTop(), o2.getTop());
            });
        }
    }

    /**
     * 判断集合中的线段是否垂直地
     *
     * @param rulings 线段集合
     * @return 水平还是垂直线
     */
    private static boolean isVertical(List<Ruling> rulings) {
        // Throws on an empty list, which is why both public callers return early when the list is
        // empty.
        return rulings.get(0).vertical();
    }
}
