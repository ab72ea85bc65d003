/*
 * Splits one cell's text into column chunks by the horizontal gaps between its TextElements.
 * splitCell hands the elements to getChunks, which sorts them by x, drops underscores, and groups
 * them into runs broken at gaps of at least maxWidth × SPLIT_THRESHOLD. Each finished run goes to
 * handleAfter, which uses the run's text to decide whether it becomes a new chunk or joins the
 * previous one. The rules used include numeric look, a date pattern, balanced parentheses and an
 * appended "(%)".
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.google.common.collect.ImmutableList;
import com.valtavel.table.engine.pdf.v1.constant.ConfigEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import technology.tabula.RectangularTextContainer;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

/**
 * 分列工具类，处理定长文本，分隔符等
 */
public class SplitUtil {
    /**
     * When the previous element's text is any of these, the next element joins the same run
     * whatever the gap.
     */
    private final static List<String> notSplitSigns = ImmutableList.of("、", ".", ",", "(", "\uf075");
    /**
     * A "/" keeps the run joined only while the gap after it is under twice the split threshold.
     */
    private final static List<String> dynamicNotSplitSigns = ImmutableList.of("/");
    /**
     * Whole-cell texts that are returned as a single chunk without splitting.
     */
    private final static List<String> MAJOR_WORDS = ImmutableList.of("项目", "合计", "合并利润表", "母公司利润表", "本年核销 / 处置 ", "资产/ (负债）", "(重述)(注)");

    private SplitUtil() {
        throw new IllegalStateException("utility class");
    }

    public static List<TextChunk> splitCell(final TextChunk textChunk) {
        if (null == textChunk) {
            return Collections.emptyList();
        }
        List<TextElement> textElements = textChunk.getTextElements();
        return getChunks(textElements);
    }

    public static List<TextChunk> splitCell(final RectangularTextContainer cell) {
        // Text made only of Latin letters and spaces is kept as one chunk, so words are never
        // split at their spaces.
        if (cell.getText().matches("[a-zA-Z ]*")) {
            return Collections.singletonList(new TextChunk(CellUtil.getTextElements(cell)));
        }
        return getChunks(CellUtil.getTextElements(cell));
    }

    /**
     * Sorts the given element list and removes "_" elements from it in place, so the caller's list
     * is changed.
     */
    private static List<TextChunk> getChunks(List<TextElement> textElements) {
        if (textElements.isEmpty()) {
            return Collections.emptyList();
        }
        if (textElements.size() == 1) {
            return Collections.singletonList(new TextChunk(textElements));
        }
        // MAJOR_WORDS is matched against the text in the elements' original order, before sorting
        // by x.
        String text = TextElementUtil.getText(textElements);
        if (MAJOR_WORDS.contains(text)) {
            return Collections.singletonList(new TextChunk(textElements));
        }
        textElements.sort(Comparator.comparingDouble(o -> o.x));
        final List<TextChunk> textChunks = new ArrayList<>();
        final List<TextElement> tmpList = new ArrayList<>();
        TextElement last = null;
        // The widest element scales the break threshold; with maxWidth 8, a gap splits once it
        // reaches 8 × SPLIT_THRESHOLD.threshold.
        double maxWidth = 0;
        for (int i = 0; i < textElements.size(); i++) {
            TextElement textElement = textElements.get(i);
            if ("_".equals(textElement.getText())) {
                textElements.remove(i);
                i--;
            }
        }
        for (TextElement element : textElements) {
            maxWidth = Math.max(maxWidth, element.getWidth());
        }
        for (int i = 0; i < textElements.size(); i++) {
            TextElement current = textElements.get(i);
            String currentText = current.getText();
            // Elements with empty text are skipped entirely: they join no run and never become
            // last.
            if (!StringUtil.isEmpty(currentText)) {
                if (null == last) {
                    last = current;
                    tmpList.add(last);
                } else {
                    float lastEnd = last.x + last.width;
                    float threshold = (float) (maxWidth * ConfigEnum.SPLIT_THRESHOLD.threshold);
                    // Overlapping glyphs stay together: with lastEnd 50, an element at x 45
                    // overlaps by 5, which is under 10, so it joins the run.
                    if (current.x < lastEnd && Math.abs(current.x - lastEnd) < 10) {
                        last = current;
                        tmpList.add(last);
                    } else {
                        boolean isContinue = false;
                        for (int j = 0; j < notSplitSigns.size(); j++) {
                            if (notSplitSigns.get(j).equals(last.getText())) {
                                isContinue = true;
                                break;
                            }
                        }
                        for (int j = 0; j < dynamicNotSplitSigns.size(); j++) {
                            if (dynamicNotSplitSigns.get(j).equals(last.getText())
                                    && Math.abs(current.x - lastEnd) < threshold * 2) {
                                isContinue = true;
                                break;
                            }
                        }
                        if (isContinue) {
                            last = current;
                            tmpList.add(current);
                        } else {
                            // With a threshold of 4 and lastEnd 50, an element at x 56 has a gap
                            // of 6 and closes the run, while one at x 52 joins it. An overlap of
                            // 10 or more also lands here, because the absolute value is used.
                            if (Math.abs(current.x - lastEnd) >= threshold) {
                                handleAfter(textChunks, tmpList);
                                // A new chunk copies the elements into its own list, so clearing
                                // tmpList leaves the chunks handleAfter stored intact.
                                tmpList.clear();
                                last = current;
                                tmpList.add(current);
                            } else {
                                last = current;
                                tmpList.add(current);
                            }
                        }
                    }
                }
            }
        }
        // The last open run is never flushed inside the loop, so it is passed to handleAfter here.
        ArrayList<TextElement> elements = new ArrayList<>(tmpList);
        handleAfter(textChunks, elements);
        return textChunks;
    }

    private static void processStmtEndWithPoint(List<TextChunk> textChunks) {
        if (textChunks.isEmpty()) {
            return;
        }
        for (int i = 0; i < textChunks.size() - 1; i++) {
            TextChunk textChunk = textChunks.get(i);
            if (textChunk.getText().endsWith(".")) {
                textChunk.getTextElements().addAll(textChunks.get(i + 1).getTextElements());
                textChunks.remove(i + 1);
                i--;
            }
        }
    }

    private static void handleAfter(List<TextChunk> textChunks, List<TextElement> tmpList) {
        StringBuilder sb = new StringBuilder();
        for (TextElement textElement : tmpList) {
            sb.append(textElement.getText());
        }
        String text = sb.toString();
        //如果是(%)
        if (text.equals("(%)")) {
            // "(%)" is appended to the previous chunk when one exists; as the first run it falls
            // through to the rules below.
            int index = textChunks.size() - 1;
            if (index >= 0) {
                TextChunk lastTextChunk = textChunks.get(index);
                List<TextElement> textElements = lastTextChunk.getTextElements();
                textElements.addAll(tmpList);
                // The previous chunk's element list is extended and then wrapped in a new
                // TextChunk, so its text and bounds are recomputed.
                textChunks.set(index, new TextChunk(textElements));
                return;
            }
        }
        //如果当前单元格全部都是数字，或者是Bps结尾
        if (text.matches("([-\\d%,.() ]| Bp[s]?)*")) {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                textChunks.add(new TextChunk(new ArrayList<>(tmpList)));
            } else if (!isBothContainOrNot(text)) {
                // A numeric-looking run with exactly one parenthesis, such as "(1,234", always
                // becomes its own chunk. "1,234" or "(1,234)" goes to mergeTextChunks instead.
                textChunks.add(new TextChunk(new ArrayList<>(tmpList)));
            } else {
                mergeTextChunks(textChunks, tmpList);
            }
        } else {
            mergeTextChunks(textChunks, tmpList);
        }
    }

    /**
     * Appends the run to the last chunk only when TextElementUtil.isContainStr accepts its text
     * and a chunk already exists; otherwise a non-empty run becomes a new chunk.
     */
    private static void mergeTextChunks(List<TextChunk> textChunks, List<TextElement> newTmpList) {
        String tmpText = TextElementUtil.getText(newTmpList);
        if (TextElementUtil.isContainStr(tmpText) && !textChunks.isEmpty()) {
            int index = textChunks.size() - 1;
            textChunks.get(index).merge(new TextChunk(newTmpList));
        } else {
            if (!newTmpList.isEmpty()) {
                textChunks.add(new TextChunk(newTmpList));
            }
        }
    }

    /**
     * True when the text has both "(" and ")" or neither; for example "(5)" and "5" are true,
     * while "(5" is false.
     */
    private static boolean isBothContainOrNot(String text) {
        return isBothContain(text) || isBothNotContain(text);
    }

    private static boolean isBothContain(String text) {
        return text.contains("(") && text.contains(")");
    }

    private static boolean isBothNotContain(String text) {
        return !text.contains("(") && !text.contains(")");
    }
}
