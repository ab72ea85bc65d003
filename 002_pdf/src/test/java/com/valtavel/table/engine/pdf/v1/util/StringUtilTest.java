/*
 * Checks StringUtil's blank test, full-width folding and Chinese detection on edge inputs.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtavel.table.engine.pdf.v1.constant.ForceCompletionWords;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void blankTextCountsAsEmpty() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(" "));
        // The ideographic space is whitespace to isBlank, so it does not count as non-empty.
        assertFalse(StringUtil.isNotEmpty("\u3000"));
        assertTrue(StringUtil.isNotEmpty("a"));
    }

    @Test
    void normalizeFoldsFullWidthFormsAndTrims() {
        assertEquals("", StringUtil.normalize(null));
        // Full-width U+FF09 folds to ')' and the ASCII spaces around it are trimmed.
        assertEquals(")", StringUtil.normalize(" ） "));
        assertEquals("单位:人民币元", StringUtil.normalize("单位：人民币元"));
        // The expected entry is the folded form, with half-width parentheses.
        assertTrue(ForceCompletionWords.dataUnitSpec.contains(StringUtil.normalize("（人民币百万元）")));
    }

    @Test
    void detectsChineseCharacters() {
        assertTrue(StringUtil.isContainChineseChar("12月"));
        // The full-width colon lies outside the matched block.
        assertFalse(StringUtil.isContainChineseChar("Q1：12"));
    }
}
