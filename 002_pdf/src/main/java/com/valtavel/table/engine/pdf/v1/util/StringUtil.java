/*
 * Static text helpers for blank checks, folding full-width characters to ASCII and detecting
 * Chinese characters.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public final class StringUtil {

    /**
     * Covers U+4E00 to U+9FA5 only, so CJK punctuation such as the full-width colon does not
     * count.
     */
    private static final Pattern CHINESE_CHAR = Pattern.compile("[\\u4e00-\\u9fa5]");

    private StringUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * null or blank text counts as empty, so a glyph that is only a space is empty.
     */
    public static boolean isEmpty(String text) {
        // isBlank treats the ideographic space U+3000 as whitespace, so text made only of
        // full-width spaces is empty too.
        return null == text || text.isBlank();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * 全角转半角并去掉首尾空白，null 返回 ""
     */
    public static String normalize(String text) {
        if (null == text) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space becomes an ASCII space, which the trim below can then remove.
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Full-width ASCII forms sit 0xFEE0 above ASCII: U+FF1A minus 0xFEE0 is U+003A,
                // the colon.
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars).trim();
    }

    public static boolean isContainChineseChar(String text) {
        return null != text && CHINESE_CHAR.matcher(text).find();
    }
}
