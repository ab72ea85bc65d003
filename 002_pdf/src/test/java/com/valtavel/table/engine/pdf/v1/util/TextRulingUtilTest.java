/*
 * Checks which header chunks buildTree returns as roots when one tall chunk spans above a shorter
 * one.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtavel.table.engine.pdf.common.model.ExtractConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import technology.tabula.TextChunk;
import technology.tabula.TextElement;

class TextRulingUtilTest {

    private static TextChunk chunk(float left, float width, float height) {
        return new TextChunk(new TextElement(0, left, width, height, null, 10, "x", 2.5f));
    }

    @Test
    void aHeaderCellUnderATallerOneLeavesOneRootForBoth() {
        TextChunk wide = chunk(0, 100, 30);
        List<TextChunk> header = List.of(wide, chunk(10, 20, 10), chunk(150, 20, 10), chunk(200, 20, 10),
                chunk(250, 20, 10));

        List<TextChunk> roots = TextRulingUtil.buildTree(List.of(header), 5, 5, new ExtractConfig()).stream()
                .map(TextChunkTreeNode::getTextChunk).collect(Collectors.toList());

        // The chunk at x 10 to 30 lies within the wide chunk's 0 to 100 and is 10 tall against 30,
        // so it is not a root; the three chunks from x 150 on each are roots.
        assertEquals(List.of(wide, header.get(2), header.get(3), header.get(4)), roots);
    }
}
