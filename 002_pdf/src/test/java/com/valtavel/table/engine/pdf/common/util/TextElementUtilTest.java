/*
 * Tests two TextElementUtil behaviours on glyph boxes 5 wide and 10 tall: whether a vertical
 * ruling separates two characters, and whether sorting gives one order from every input order.
 */
package com.valtavel.table.engine.pdf.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import technology.tabula.Ruling;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

class TextElementUtilTest {

    private static TextElement element(float top, float left, String text) {
        return new TextElement(top, left, 5, 10, null, 10, text, 2.5f);
    }

    @Test
    void onlyAVerticalRulingBesideTheTextSeparatesTwoCharacters() {
        TextChunk chunk = new TextChunk(element(100, 10, "1"));
        TextElement next = element(100, 16, "2");

        // With "1" at x 10 to 15, "2" at 16 to 21 and both at y 100 to 110, a ruling at x 15.5
        // separates them only where it crosses the text rows. The ruling from y 200 to 300 does
        // not, and the one from 90 to 120 does.
        assertFalse(TextElementUtil.isVLineBetween(next, List.of(new Ruling(200, 15.5f, 0, 100)), chunk));
        assertTrue(TextElementUtil.isVLineBetween(next, List.of(new Ruling(90, 15.5f, 0, 30)), chunk));
    }

    @Test
    void elementsOfOneLineSortTheSameWayFromAnyStartingOrder() {
        // The tops step by 1.5 and the outer two differ by 3, so a same-line tolerance between
        // those values would link a to c only through b; each permutation must still sort alike.
        TextElement a = element(103, 0, "a");
        TextElement b = element(101.5f, 10, "b");
        TextElement c = element(100, 20, "c");
        List<List<TextElement>> orders = List.of(List.of(a, b, c), List.of(a, c, b), List.of(b, a, c),
                List.of(b, c, a), List.of(c, a, b), List.of(c, b, a));
        // The unqualified name is the class in this test's own package, common.util; the v1 class
        // needs its full name.
        List<Comparator<TextElement>> comparators = List.of(TextElementUtil::compare,
                com.valtavel.table.engine.pdf.v1.util.TextElementUtil::compare);
        for (Comparator<TextElement> comparator : comparators) {
            List<TextElement> expected = null;
            for (List<TextElement> order : orders) {
                List<TextElement> sorted = new ArrayList<>(order);
                sorted.sort(comparator);
                if (expected == null) {
                    expected = sorted;
                }
                assertEquals(expected, sorted);
            }
        }
    }
}
