/*
 * Static helpers over tabula TextChunks that read their text with optional line breaks and give
 * left and right edges that allow for leading or trailing brackets. They also test whether chunks
 * look numeric, fit on one line or share a dominant font size, and they order, merge and group
 * chunks into Lines. Vertical closeness is judged through PositionUtil.isOverlap on top/bottom
 * pairs, both in getText and isSingleLineChunk and in compare. groupByLines relies on its input
 * being in reading order and edits the chunks' rectangles as it aligns them.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import technology.tabula.HasText;
import technology.tabula.Line;
import technology.tabula.RectangularTextContainer;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class TextChunkUtil {

    /**
     * Leading and trailing signs that getLeft and getRight treat as not belonging to the aligned
     * text.
     */
    private static final List<String> SPECIAL_START_SIGN = ImmutableList.of("(");
    private static final List<String> SPECIAL_END_SIGN = ImmutableList.of(")", "*");

    /**
     * 获取单元格的文字
     *
     * @param textChunk     文字块
     * @param useLineReturns 是否多段合并
     * @param lineSeparator 段间分隔符
     * @return 文字块文字
     */
    public static String getText(TextChunk textChunk, boolean useLineReturns, String lineSeparator) {
        // A null chunk or one with no elements gives "".
        if (null == textChunk) {
            return "";
        }
        List<TextElement> textElements = textChunk.getTextElements();
        if (textElements.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        TextElement lastTe = textElements.get(0);
        for (TextElement tc : textElements) {
            // A separator is added before an element only when it does not overlap the previous
            // element vertically and is taller than 3.5. Shorter marks such as underlines join
            // without a break, and the result is trimmed.
            if (useLineReturns && !PositionUtil.isOverlap(lastTe.getTop(), lastTe.getBottom(), tc.getTop(), tc.getBottom())) {
                if (tc.getHeight() > 3.5) {
                    sb.append(lineSeparator);
                }
            }
            sb.append(tc.getText());
            lastTe = tc;
        }
        return sb.toString().trim();
    }

    /**
     * Maps an alignment key to the real left edge. For a chunk starting with "(", the keys are the
     * left edge plus the width of the first non-empty element and plus the width of the first
     * element, so the map can hold up to two entries. Otherwise it holds a single entry from the
     * left edge to itself.
     */
    public static Map<Float, Float> getLeft(TextChunk textChunk) {
        Map<Float, Float> map = new HashMap<>(1);
        float left = textChunk.getLeft();

        if (isStartWithSpecialSign(textChunk)) {
            List<TextElement> textElements = textChunk.getTextElements();
            for (int i = 0; i < textElements.size(); i++) {
                TextElement textElement = textElements.get(i);
                if (StringUtil.isNotEmpty(textElement.getText())) {
                    float key = left + (float) textElement.getWidth();
                    map.put(key, left);
                    break;
                }
            }
            float key = Float.sum(left, (float) textElements.get(0).getWidth());
            map.put(key, left);
        } else {
            map.put(left, left);
        }
        return map;
    }

    /**
     * For text ending in ")" or "*", the key is the right edge minus the width of the last
     * non-empty element. For example, right edge 200 and ")" width 4 give {196: 200}. Otherwise
     * the entry maps the right edge to itself.
     */
    public static Map<Float, Float> getRight(TextChunk textChunk) {
        Map<Float, Float> map = new HashMap<>(1);
        float right = textChunk.getRight();

        if (isEndWithSpecialSign(textChunk)) {
            List<TextElement> textElements = textChunk.getTextElements();
            for (int i = textChunk.getTextElements().size() - 1; i > -1; i--) {
                if (StringUtil.isNotEmpty(textChunk.getTextElements().get(i).getText())) {
                    float key = right - (float) textElements.get(i).getWidth();
                    map.put(key, right);
                    break;
                }
            }
        } else {
            map.put(right, right);
        }
        return map;
    }

    /**
     * 表格是否是数字为主的内容
     *
     * @param chunks 文字块列表
     * @return 是否以数字为主
     */
    public static boolean isNumTable(List<TextChunk> chunks) {
        // The threshold uses integer division, so 12 chunks give 2. With fewer than five chunks it
        // is 0 and the first chunk already returns true. An empty list returns false.
        int count = 0;
        int threshold = chunks.size() / 5;
        for (TextChunk chunk : chunks) {
            String str = chunk.getText();
            // 匹配数字及常用数字格式
            if (str.matches("[0-9\\\\() ,.\\~-]*")) {
                ++count;
            }

            // The check stops early as soon as enough numeric chunks are seen or more than ten are
            // found.
            if (count >= threshold || count > 10) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStartWithSpecialSign(TextChunk textChunk) {
        for (String s : SPECIAL_START_SIGN) {
            if (textChunk.getText().startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEndWithSpecialSign(TextChunk textChunk) {
        for (String s : SPECIAL_END_SIGN) {
            if (textChunk.getText().endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result holds t1's elements followed by t2's. When both have none, the shared EMPTY chunk
     * is returned instead of a new chunk.
     */
    public static TextChunk merge(TextChunk t1, TextChunk t2) {

        List<TextElement> textElements = new ArrayList<>();

        List<TextElement> elements = CellUtil.getTextElements(t1);
        if (!elements.isEmpty()) {
            textElements.addAll(elements);
        }

        List<TextElement> tmpElements = CellUtil.getTextElements(t2);
        if (!tmpElements.isEmpty()) {
            textElements.addAll(tmpElements);
        }

        if (textElements.isEmpty()) {
            return TextChunk.EMPTY;
        }

        return new TextChunk(textElements);

    }

    public static boolean isEmpty(TextChunk textChunk) {
        // A chunk counts as empty when it is the EMPTY constant or its text is empty.
        return TextChunk.EMPTY.equals(textChunk) || StringUtil.isEmpty(textChunk.getText());
    }

    public static boolean isEmpty(RectangularTextContainer<? extends HasText> cell) {
        // Only the EMPTY constant counts here; a container with blank text is not empty under this
        // overload.
        return TextChunk.EMPTY.equals(cell);
    }

    public static boolean isSingleLineChunk(TextChunk textChunk) {
        List<TextElement> textElements = textChunk.getTextElements();
        // This sorts the list returned by getTextElements, not a new list.
        textElements.sort(TextElementUtil::compare);

        List<TextChunk> textChunks = new ArrayList<>();
        TextElement last = null;
        List<TextElement> tmpList = new ArrayList<>();
        for (TextElement current : textElements) {
            if (null == last) {
                last = current;
                tmpList.add(current);
                continue;
            }
            // A new group starts whenever an element does not overlap the previous one vertically.
            // A chunk with no elements forms no group and returns false.
            if (PositionUtil.isOverlap(last.getTop(), last.getBottom(), current.getTop(), current.getBottom())) {
                tmpList.add(current);
            } else {
                textChunks.add(new TextChunk(tmpList));
                tmpList.clear();
                tmpList.add(current);
            }
            last = current;
        }
        if (!tmpList.isEmpty()) {
            textChunks.add(new TextChunk(tmpList));
        }

        return textChunks.size() == 1;
    }

    /**
     * Picks the dominant font size with a majority vote. For example, [10, 10, 12] yields 10;
     * without a size held by more than half the elements, the last surviving candidate is
     * returned. A chunk without elements fails at get(0).
     */
    public static float getFontSize(TextChunk textChunk) {
        List<Float> floatList = textChunk.getTextElements().stream().map(TextElement::getFontSize).collect(Collectors.toList());
        int len = floatList.size();
        // 多数投票：max为当前候选字号
        int count = 1;
        float max = floatList.get(0);
        for (int i = 1; i < len; i++) {
            Float fl = floatList.get(i);
            if (max == fl) {
                count++;
            } else {
                if (--count == 0) {
                    max = fl;
                    count++;
                }
            }
        }
        return max;
    }

    /**
     * 不同组比较位置
     */
    public static int compare(TextChunk t1, TextChunk t2) {
        // Only t1's top and bottom are kept for the overlap test.
        float my1 = t1.getTop();
        float my2 = t1.getBottom();

        float ny1 = t2.getTop();
        float ny2 = t2.getBottom();

        // 优先按行
        if (PositionUtil.isOverlap(my1, my2, ny1, ny2)) {
            // Overlapping chunks whose tops differ by 2 or more are still ordered by top. For
            // example, tops 100 and 101.5 differ by less than 2, so the left edge of each first
            // element decides.
            if (Math.abs(my1 - ny1) >= 2) {
                return Float.compare(my1, ny1);
            } else {
                // 在同一行中按列排
                return Float.compare(t1.getTextElements().get(0).getLeft(), t2.getTextElements().get(0).getLeft());
            }
        } else {
            return Float.compare(my1, ny1);
        }
    }

    /**
     * Returns 0 for a chunk without elements.
     */
    public static double getMaxCharWidth(TextChunk chunk) {
        double width = 0;
        for (TextElement ele : chunk.getTextElements()) {
            if (ele.getWidth() > width) {
                width = ele.getWidth();
            }
        }
        return width;
    }

    public static List<Line> groupByLines(List<TextChunk> textChunks) {
        List<Line> lines = new ArrayList<>();

        if (textChunks.isEmpty()) {
            return lines;
        }

        Line l = new Line();
        l.addTextChunk(textChunks.get(0));
        lines.add(l);
        Line last = lines.get(0);
        // The loop runs over a view of the input list; the first chunk has already opened the
        // first Line.
        List<TextChunk> subList = textChunks.subList(1, textChunks.size());
        for (int i = 0; i < subList.size(); i++) {
            TextChunk te = subList.get(i);
            boolean isIntersect = true;
            // The 1.5 tolerance shrinks each span before the intersection test. For example, a
            // line spanning 100 to 110 and a chunk whose top is at 109 count as not intersecting,
            // because 108.5 < 109.
            if (last.getBottom() - 1.5 < te.getTop() || te.getBottom() - 1.5 < last.getTop()) {
                isIntersect = false;
            }

            // A new Line starts only when both tests fail; otherwise the chunk joins the current
            // Line.
            if (last.verticalOverlapRatio(te) < 0.13 && !isIntersect) {
                lines.add(new Line());
                last = lines.get(lines.size() - 1);
                last.addTextChunk(te);
            } else {
                // A joining chunk that lies left of the Line is aligned to it. Following
                // neighbours whose top is within 3 take this chunk's top, preceding ones take the
                // Line's top, and this chunk then takes the Line's top as well.
                if (te.getLeft() - last.getLeft() < 0) {
                    // 当前块位于last左侧时，修正相邻块的top
                    if (i < subList.size() - 1) {
                        for (int j = i + 1; j < subList.size(); j++) {
                            TextChunk ne = subList.get(j);
                            if (Math.abs(ne.getTop() - te.getTop()) < 3) {
                                ne.setRect(ne.getLeft(), te.getTop(), ne.getWidth(), ne.getHeight());
                            } else {
                                break;
                            }
                        }
                    }
                    if (i > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            TextChunk ne = subList.get(j);
                            if (Math.abs(ne.getTop() - te.getTop()) < 3) {
                                ne.setRect(ne.getLeft(), last.getTop(), ne.getWidth(), ne.getHeight());
                            } else {
                                break;
                            }
                        }

                    }
                    te.setRect(te.getLeft(), last.getTop(), te.getWidth(), te.getHeight());
                }
                double height = last.getHeight();
                last.addTextChunk(te);
                // 当前块高度超过Line原高度的两倍
                if (te.getHeight() - height > height) {
                    last.setBottom(last.getTop() + (float) height);
                }
            }
        }

        // remove repeated ' ' characters
        List<Line> rv = new ArrayList<>(lines.size());
        for (Line line : lines) {
            rv.add(removeRepeatedCharacters(line, ' ', 3));
        }
        return rv;
    }

    /**
     * Rebuilds a Line by passing each of its chunks through squeeze with the given character and
     * minimum run length, then adding every resulting chunk to a new Line.
     */
    static Line removeRepeatedCharacters(Line line, Character c, int minRunLength) {
        Line rv = new Line();
        for (TextChunk t : line.getTextElements()) {
            for (TextChunk r : t.squeeze(c, minRunLength)) {
                rv.addTextChunk(r);
            }
        }
        return rv;
    }
}
