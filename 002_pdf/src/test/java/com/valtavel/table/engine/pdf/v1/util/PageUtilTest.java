/*
 * Checks that PageUtil.isTableWithLine rejects a region whose lines form a single row 100 points
 * tall. That row is two horizontals joined by four verticals, with one line of text across three
 * cells.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valtavel.table.engine.pdf.common.model.ExtractConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.Rectangle;

class PageUtilTest {

    @Test
    void twoHorizontalLinesFarApartDoNotMakeARuledTable() throws Exception {
        try (PDDocument doc = new PDDocument(); PDDocument scratch = new PDDocument()) {
            PDPage pdPage = new PDPage(PDRectangle.A4);
            doc.addPage(pdPage);
            try (PDPageContentStream cs = new PDPageContentStream(doc, pdPage)) {
                // PDF y grows upward; on A4, which is 841.89 tall, y 742 and 642 lie about 100 and
                // 200 points from the top.
                for (float y : new float[]{742, 642}) {
                    cs.moveTo(60, y);
                    cs.lineTo(480, y);
                }
                for (float x : new float[]{60, 200, 340, 480}) {
                    cs.moveTo(x, 742);
                    cs.lineTo(x, 642);
                }
                // One stroke paints all six subpaths built above.
                cs.stroke();
                String[] texts = {"Region", "Q1", "Total"};
                for (int c = 0; c < texts.length; c++) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 10);
                    cs.newLineAtOffset(70 + 140 * c, 690);
                    cs.showText(texts[c]);
                    cs.endText();
                }
            }
            Page page = new ObjectExtractor(doc).extract(1);
            // Top 95, left 55, width 430 and height 110 give y 95 to 205 and x 55 to 485, which
            // enclose the whole grid.
            Rectangle roi = new Rectangle(95, 55, 430, 110);

            // scratch is a second, empty document passed alongside the page.
            assertFalse(PageUtil.isTableWithLine(new ExtractConfig(), scratch, roi, page, new HashMap<>(),
                    new ArrayList<>(), new HashMap<>(), false));
        }
    }
}
