/*
 * Extracts one page's glyphs with PDFBox. The constructor fixes the page, process() runs
 * extraction, and TextElementUtil converts each TextPosition that PDFBox reports, using
 * fontHeightScale, into a TextElement. Each element is appended to a list that is read afterwards
 * through getOriginTextElements.
 */
package com.valtavel.table.engine.pdf.common.pending;

import com.valtavel.table.engine.pdf.v1.util.TextElementUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import technology.tabula.TextElement;

/**
 * Collects every glyph of one page as a TextElement, in the order the PDF draws them.
 */
public class HexTextStripper extends PDFTextStripper {

    private final PDDocument document;
    private final float fontHeightScale;
    private final List<TextElement> originTextElements = new ArrayList<>();

    public HexTextStripper(PDDocument document, int pageNumber, float fontHeightScale) throws IOException {
        this.document = document;
        this.fontHeightScale = fontHeightScale;
        // The same start and end page limits extraction to that page; PDFBox counts pages from 1.
        setStartPage(pageNumber);
        setEndPage(pageNumber);
    }

    public void process() throws IOException {
        // The returned string is discarded; the elements arrive through processTextPosition during
        // this call.
        getText(document);
    }

    @Override
    protected void processTextPosition(TextPosition text) {
        originTextElements.add(TextElementUtil.getTextElement(text, fontHeightScale));
    }

    /**
     * The list grows with each process() call, so a second call appends the page's glyphs again.
     */
    public List<TextElement> getOriginTextElements() {
        return originTextElements;
    }
}
