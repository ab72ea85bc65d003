/*
 * Checks that page rendering and text reading work on a page whose Resources and MediaBox are
 * inherited from its page tree rather than held by the page itself.
 */
package com.valtavel.table.engine.pdf.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.junit.jupiter.api.Test;

import technology.tabula.ObjectExtractor;
import technology.tabula.TextElement;

class UtilsTest {

    @Test
    void aPageInheritingFromItsPageTreeIsRenderedAndReadWithThoseAttributes() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 20);
                cs.newLineAtOffset(10, 40);
                cs.showText("Total");
                cs.endText();
            }
            // The document's Pages dictionary is the root of the page tree and is also the page's
            // Parent.
            COSDictionary tree = doc.getPages().getCOSObject();
            for (COSName name : new COSName[]{COSName.RESOURCES, COSName.MEDIA_BOX}) {
                // PDF lets a page inherit Resources and MediaBox from an ancestor, so after the
                // move the page no longer holds either one itself.
                tree.setItem(name, page.getCOSObject().getItem(name));
                page.getCOSObject().removeItem(name);
            }

            BufferedImage image = Utils.pageConvertToImage(page, 72, ImageType.GRAY);
            String text = PDPageUtil.getOriginTextElement(new ObjectExtractor(doc).extract(1)).stream()
                    .map(TextElement::getText).collect(Collectors.joining());

            // At 72 dpi a pixel is a point, so the inherited 200-point MediaBox gives 200 pixels.
            assertEquals(200, image.getWidth());
            // The font exists only in the inherited Resources, so reading the text shows those
            // Resources were found.
            assertEquals("Total", text);
            // Both helpers must leave the page attached to the same tree object.
            assertSame(tree, page.getCOSObject().getDictionaryObject(COSName.PARENT));
        }
    }
}
