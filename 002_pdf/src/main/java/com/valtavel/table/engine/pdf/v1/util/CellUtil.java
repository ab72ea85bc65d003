/*
 * Flattens a Tabula cell's contents into character-level TextElements, whether the cell holds
 * TextChunks or TextElements directly. Only the type of the first item decides which case applies,
 * so a cell is treated as holding one kind only.
 */
package com.valtavel.table.engine.pdf.v1.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import technology.tabula.HasText;
import technology.tabula.RectangularTextContainer;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class CellUtil {

    /**
     * get text chunk
     * @param cell cell
     * @return chunk
     */
    public static TextChunk getTextChunks(RectangularTextContainer cell) {
        // Returns one TextChunk that merges every element of every chunk in order. Returns null
        // when the cell is empty or holds bare TextElements rather than chunks.
        List<? extends HasText> list = cell.getTextElements();
        if (list.isEmpty()) {
            return null;
        }
        HasText hasText = list.get(0);
        if (hasText instanceof TextChunk) {
            return handleTextChunk(cell);
        }
        return null;
    }

    /**
     * get all text element
     * @param cell cell
     * @return list
     */
    public static List<TextElement> getTextElements(RectangularTextContainer<? extends HasText> cell) {
        List<? extends HasText> list = cell.getTextElements();
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        HasText hasText = list.get(0);
        if (hasText instanceof TextChunk) {
            // Chunks are unpacked element by element in chunk order. A cell of plain elements is
            // returned as its own list rather than a new one.
            List<TextElement> resultList = new ArrayList<>();
            //noinspection unchecked
            List<TextChunk> textChunks = (List<TextChunk>) cell.getTextElements();
            for (TextChunk textChunk : textChunks) {
                List<TextElement> textElements = textChunk.getTextElements();
                resultList.addAll(textElements);
            }
            return resultList;
        }
        //noinspection unchecked
        return (List<TextElement>) cell.getTextElements();
    }

    //all text element list to text chunk
    private static TextChunk handleTextChunk(RectangularTextContainer cell) {
        // Same flattening as the chunk branch of getTextElements, but the result is wrapped in a
        // single new TextChunk.
        List<TextElement> result = new ArrayList<>();
        //noinspection unchecked
        List<TextChunk> textChunks = (List<TextChunk>) cell.getTextElements();
        for (TextChunk textChunk : textChunks) {
            List<TextElement> textElements = textChunk.getTextElements();
            result.addAll(textElements);
        }
        return new TextChunk(result);
    }
}
