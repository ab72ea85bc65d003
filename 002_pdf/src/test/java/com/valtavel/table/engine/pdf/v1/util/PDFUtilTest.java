/*
 * Checks that PDFUtil.removeText keeps a page's text-object, font and position operators while
 * dropping the text-showing one.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

class PDFUtilTest {

    @Test
    void removeTextDropsOnlyTheTextShowingOperators() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // Closing the content stream writes the page content before removeText reads it.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Total");
                cs.endText();
            }

            PDFUtil.removeText(doc, page);
            // getPage is zero-based, so index 1 is a second page, which must exist once removeText
            // has run on the one-page document.
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(1));
            parser.parse();
            List<String> operators = new ArrayList<>();
            for (Object token : parser.getTokens()) {
                if (token instanceof Operator) {
                    operators.add(((Operator) token).getName());
                }
            }

            // showText wrote a single Tj, which is the only operator expected to go.
            assertEquals(List.of("BT", "Tf", "Td", "ET"), operators);
        }
    }
}
