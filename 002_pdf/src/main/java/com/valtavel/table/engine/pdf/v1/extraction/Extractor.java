/*
 * Static helper that turns a raw [text, x, y, width, height] array into a tabula TextElement; the
 * class cannot be instantiated.
 */
package com.valtavel.table.engine.pdf.v1.extraction;

import com.valtavel.table.engine.pdf.v1.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.TextElement;

/**
 * 数据提取器，用来获取数据的公共类。
 */
public final class Extractor {

    private static final Logger log = LoggerFactory.getLogger(Extractor.class);

    /**
     * 将 [文本, x, y, 宽, 高] 数组转换为 TextElement，文本为空时返回 null。
     * 单字符宽度按总宽度平均分配。
     */
    public static TextElement getTextElementsFromObj(Object[] obj) {
        // Index 0 must hold a String and indexes 1 to 4 Integers; other types throw
        // ClassCastException.
        String text = (String) obj[0];
        if (StringUtil.isEmpty(text)) return null;

        int x = (Integer) obj[1];
        int y = (Integer) obj[2];
        int w = (Integer) obj[3];
        int h = (Integer) obj[4];

        // The 1f factor forces float division: text "abc" with w = 30 gives 10.0 per character.
        float width = w / (text.length() * 1f);
        // TextElement takes top (y) before left (x); font is null, font size 15, space width 0.
        return new TextElement(y, x, width, h, null, 15.0F, text, 0.0F);
    }

    private Extractor() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
