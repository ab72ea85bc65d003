/*
 * Checks TextChunkUtil.groupByLines on three chunks, one of them three times taller than the
 * others.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import technology.tabula.TextChunk;
import technology.tabula.TextElement;

class TextChunkUtilTest {

    private static TextChunk chunk(float top, float left, float height) {
        return new TextChunk(new TextElement(top, left, 20, height, null, 10, "x", 2.5f));
    }

    @Test
    void aTallChunkDoesNotStretchItsLineOverTheNextRow() {
        List<TextChunk> chunks = List.of(chunk(100, 0, 10), chunk(100, 50, 30), chunk(118, 0, 10));

        // The chunk at top 118 overlaps the tall chunk's 100 to 130 but lies below the first
        // chunk's 100 to 110, so it must start a second line.
        assertEquals(2, TextChunkUtil.groupByLines(chunks).size());
    }
}
