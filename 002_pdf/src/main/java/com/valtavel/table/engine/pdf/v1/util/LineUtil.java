/*
 * Two heuristics over Tabula data: whether a list of x positions is mostly aligned, and whether a
 * line holds a chunk wide enough to be running text.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.constant.ConfigEnum;

import java.util.ArrayList;
import java.util.List;

import technology.tabula.Line;
import technology.tabula.Page;
import technology.tabula.TextChunk;

/**
 * Desc: Tabula line util
 */
public class LineUtil {

    /**
     * whether left x of cell alignment or not
     * */
    public static boolean isAlignByASide(List<Float> floatList) {
        // Zeros are skipped. Consecutive values within ALIGNMENT_THRESHOLD of their group's first
        // value are counted together, and any other value starts a new group. The result is true
        // if any group exceeds 90% of the full list size, zeros included. For example, 9 aligned
        // values out of 10 give 0.9, which is not enough. A single-value list returns false.
        if (floatList.size() == 1) {
            return false;
        }
        List<Integer> list = new ArrayList<Integer>();
        float threshold = 0;
        int cnt = 1;
        for (Float val : floatList) {
            if (0 == val) {
                continue;
            }
            if (threshold == 0) {
                threshold = val;
                continue;
            }
            float abs = Math.abs(val - threshold);

            // threshold 精准度
            if (Float.compare(abs, ConfigEnum.ALIGNMENT_THRESHOLD.threshold) <= 0) {
                cnt++;
            } else {
                list.add(cnt);
                cnt = 1;
                threshold = val;
            }
        }
        list.add(cnt);

        for (Integer integer : list) {
            float ratio = (float) (integer / (floatList.size() * 1.0));
            // 对齐占比阈值
            if (Float.compare(ratio, 0.9f) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     *  判断是否为句子
     *  @return default: false
     * */
    public static boolean isSentence(Line line, Page page) {
        List<TextChunk> textChunks = line.getTextElements();
        double width = page.getWidth();
        // Returns true as soon as any chunk is wider than three quarters of the page width,
        // scanning from the last chunk backwards.
        for (int i = textChunks.size() -1; i >= 0; i--) {
            TextChunk textChunk = textChunks.get(i);
            if (textChunk.getWidth() > width * 0.75) {
                return true;
            }
        }
        return false;
    }
}
