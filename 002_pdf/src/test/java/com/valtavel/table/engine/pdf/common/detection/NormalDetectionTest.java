/*
 * Checks NormalDetection on a two-page ruled PDF and on a path that does not exist.
 */
package com.valtavel.table.engine.pdf.common.detection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NormalDetectionTest {

    @Test
    void findsTheRuledGridOnEachPage() {
        // Areas are keyed by page number starting at 1, and each area is given as four numbers.
        Map<Integer, List<double[]>> areas = new NormalDetection().detect("src/test/resources/ruled.pdf");

        assertEquals(1, areas.get(1).size());
        // A delta of 3 lets each of the four numbers differ by up to 3.
        assertArrayEquals(new double[]{60, 120, 400, 125}, areas.get(1).get(0), 3);
        assertArrayEquals(new double[]{60, 100, 300, 75}, areas.get(2).get(0), 3);
    }

    @Test
    void missingFileGivesNoAreas() {
        // A missing file yields an empty map rather than an exception.
        assertTrue(new NormalDetection().detect("src/test/resources/missing.pdf").isEmpty());
    }
}
