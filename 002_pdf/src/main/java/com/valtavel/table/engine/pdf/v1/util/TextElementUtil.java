package com.valtavel.table.engine.pdf.v1.util;

import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.text.TextPosition;

import technology.tabula.TextElement;

/**
 * Helpers that turn PDFBox text positions into tabula text elements, plus text joining and
 * reading-order comparison.
 */
public class TextElementUtil {

    private static final String[] NOT_ALONE_WORDS = {"bp", "bps"};

    private TextElementUtil() {
        throw new IllegalStateException("utility class");
    }

    public static String getText(List<TextElement> textElementList) {
        StringBuilder sb = new StringBuilder();
        for (final TextElement textElement : textElementList) {
            sb.append(textElement.getText());
        }
        return sb.toString();
    }

    public static boolean isContainStr(String srcText) {
        // 移除空格
        String trim = srcText.toLowerCase().trim();
        // Only a whole-token match counts after lowercasing and trimming, so " BPS " matches but
        // "10bp" does not. A null argument throws a NullPointerException.
        return Arrays.asList(NOT_ALONE_WORDS).contains(trim);
    }


    /**
     * 将 TextPosition 元素转换为 TextElement 要素
     *
     * @param textPosition
     *
     * @return TextElement
     */
    public static TextElement getTextElement(TextPosition textPosition) {
        // The default scales the element height by 1.8 of the glyph height.
        return getTextElement(textPosition, 1.8f);
    }

    public static TextElement getTextElement(TextPosition textPosition, float fontHeightScale) {
        String c = textPosition.getUnicode();
        float h = textPosition.getHeightDir();
        // A non-breaking space becomes a plain space so later steps treat it as an ordinary space.
        if ("\u00A0".equals(c)) {
            c = " ";
        }
        float wos = textPosition.getWidthOfSpace();

        // The top is the baseline y minus the glyph height, and every value is rounded to two
        // decimals. For example, y 100.456 with height 8 gives a top of 92.46.
        return new TextElement(
                technology.tabula.Utils.round(textPosition.getYDirAdj() - h, 2),
                technology.tabula.Utils.round(textPosition.getXDirAdj(), 2),
                technology.tabula.Utils.round(textPosition.getWidthDirAdj(), 2),
                technology.tabula.Utils.round(textPosition.getHeightDir() * fontHeightScale, 2),
                textPosition.getFont(), textPosition.getFontSizeInPt(), c,
                wos,
                textPosition.getDir());
    }

    /**
     * When the vertical spans overlap, tops in the same band of 2 count as the same line and the
     * order falls back to left x; fixed bands keep the order transitive. For example, tops 10 and
     * 11.5 order by left, but tops 11.5 and 12 order by top.
     */
    public static int compare(TextElement o1, TextElement o2) {
        float my1 = o1.getTop();
        float my2 = o1.getBottom();
        final float ny1 = o2.getTop();
        final float ny2 = o2.getBottom();
        if (PositionUtil.isOverlap(my1, my2, ny1, ny2)) {
            if (Math.floor(my1 / 2) != Math.floor(ny1 / 2)){
                return Float.compare(my1, ny1);
            } else {
                return Float.compare(o1.getLeft(), o2.getLeft());
            }
        }
        return Float.compare(my1, ny1);
    }
}
