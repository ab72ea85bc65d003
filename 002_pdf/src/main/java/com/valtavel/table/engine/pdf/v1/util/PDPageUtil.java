/*
 * Reads page headers and footers from tagged artifact content and extracts a page's text elements
 * through HexTextStripper. The header or footer lookup runs the PDFBox marked-content extractor
 * over the page. It then turns the text positions of the first matching Artifact into one text
 * chunk. Extraction with any font height scale other than 1.0 works on a copy of the page in a
 * temporary document that is closed afterwards.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.common.pending.HexTextStripper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.Page;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;

public class PDPageUtil {

    private final static Logger log = LoggerFactory.getLogger(PDPageUtil.class);

    /**
     * Gets the page header.
     */
    public static TextChunk getPageHeader(PDPage page) {
        return getPageHeaderOrFooter(page, true);
    }

    /**
     * Gets the page footer.
     */
    public static TextChunk getPageFooter(PDPage page) {
        return getPageHeaderOrFooter(page, false);
    }

    /**
     * Gets the page header or footer from the page's artifact marked contents.
     */
    private static TextChunk getPageHeaderOrFooter(PDPage page, boolean isGetHeader) {

        List<PDMarkedContent> pageMarkedContents = getPageMarkedContents(page);
        
        // no marked contents on this page
        if (pageMarkedContents.isEmpty()) {
            return TextChunk.EMPTY;
        }

        for (PDMarkedContent pdMarkedContent : pageMarkedContents) {
            String tag = pdMarkedContent.getTag();
            if (!COSName.ARTIFACT.getName().equals(tag)) {
                continue;
            }

            COSDictionary properties = pdMarkedContent.getProperties();

            // Only artifacts carrying Attached or Subtype are candidates. The first candidate that
            // passes the checks below decides the result, even when it holds no text.
            if (null != properties && (properties.containsKey(COSName.ATTACHED) || properties.containsKey(COSName.SUBTYPE))) {
                //Footer orHeader
                String findName = isGetHeader ? "Header" : "Footer";
				COSName subType = properties.getCOSName(COSName.SUBTYPE);
				if (null != subType) {
					// the subtype names the header or footer directly
					String name = subType.getName();
					// The subtype must match Header or Footer exactly, case included.
					if (!name.equals(findName)) {
						continue;
					}
				} else {
					// without a subtype, pagination artifacts are classified by their attached edge
					COSName cosName = properties.getCOSName(COSName.TYPE);
					// An artifact with no subtype whose Type is not Pagination is not filtered and
					// is accepted as either header or footer.
					if (null != cosName && "Pagination".equals(cosName.getName())) {
						COSArray cosArray = properties.getCOSArray(COSName.ATTACHED);
						String thisName = null;
						// The first recognised edge in Attached decides, compared ignoring case:
						// Top or Left means Header, Bottom or Right means Footer. For example,
						// [Right Top] yields Footer. If no edge is recognised, thisName stays null
						// and the artifact is skipped.
						for (int i = 0; i < cosArray.size(); i++) {

							String name = cosArray.getName(i);
							if ("Top".equalsIgnoreCase(name)) {
								thisName = "Header";
								break;
							}
							if ("Left".equalsIgnoreCase(name)) {
								thisName = "Header";
								break;
							}
							if ("Bottom".equalsIgnoreCase(name)) {
								thisName = "Footer";
								break;
							}
							if ("Right".equalsIgnoreCase(name)) {
								thisName = "Footer";
								break;
							}
						}
						if (!findName.equalsIgnoreCase(thisName)) {
							continue;
						}
					}
				}

                List<Object> contents = pdMarkedContent.getContents();

                List<TextElement> textElements = new ArrayList<>();

                // Only TextPosition items are kept, each converted on its own; elements whose text
                // StringUtil.isEmpty reports as empty are dropped.
                for (int i = 0; i < contents.size(); i++) {
                    Object o = contents.get(i);
                    if (o instanceof TextPosition) {
                        TextPosition tp = (TextPosition) o;
                        TextElement textElement = TextElementUtil.getTextElement(tp);
                        if (!StringUtil.isEmpty(textElement.getText())) {
                            textElements.add(textElement);
                        }
                    }
                }

                return textElements.isEmpty() ? TextChunk.EMPTY : new TextChunk(textElements);
            }
        }

        return TextChunk.EMPTY;
    }

    /**
     * Gets the page's marked contents, or an empty list if they cannot be read.
     */
    public static List<PDMarkedContent> getPageMarkedContents(PDPage page) {

        // Runs the extractor over the whole page. On an IOException the error is logged and an
        // immutable empty list is returned instead.
        try {
            PDFMarkedContentExtractor extractor = new PDFMarkedContentExtractor();
            extractor.processPage(page);
            return extractor.getMarkedContents();
        } catch (IOException e) {
            log.error("could not get markedContents");
        }
        return Collections.emptyList();
    }


    /**
     * Extracts the page's text elements with the default font height scale.
     */
    public static List<TextElement> getOriginTextElement(Page page) {

        // Because the default is 1.8, this overload always takes the temporary-document branch
        // below.
        return getOriginTextElement(page, 1.8f);
    }


    /**
     * Returns the page's text elements as read by HexTextStripper with the given font height
     * scale, or an empty list on failure. Only an exact 1.0f runs the stripper on the page's own
     * document and page number. Any other value, such as 1.8f, copies the page into a one-page
     * temporary document and reads page 1.
     */
    public static List<TextElement> getOriginTextElement(Page page, float fontHeightScale) {
        if (fontHeightScale == 1.0f) {

            try {
                HexTextStripper hexTextStripper = new HexTextStripper(page.getPDDoc() ,page.getPageNumber(),
                        fontHeightScale);
                hexTextStripper.process();
                return hexTextStripper.getOriginTextElements();
            } catch (IOException e) {
                // Only IOException is caught in this branch; other exceptions propagate, unlike
                // the branch below, which catches any Exception.
                log.error("close error", e);
            }
        } else {
            PDDocument document = new PDDocument();
            // The temporary document only holds a copy of the page with the attributes it
            // inherits, so the page itself keeps its parent; the copy is taken out again before
            // the document is closed.
            document.addPage(Utils.copyWithInheritedAttributes(page.getPDPage()));
            try {
                HexTextStripper hexTextStripper = new HexTextStripper(document, 1,
                        fontHeightScale);
                hexTextStripper.process();
                return hexTextStripper.getOriginTextElements();
            } catch (Exception e) {
                log.error("", e);
            } finally {
                try {
                    // A failure while removing the page or closing is only logged, and a list
                    // already returned by the try block is still returned.
                    document.removePage(0);
                    document.close();
                } catch (Exception e) {
                    log.error("close error", e);
                }
            }
        }


        return Collections.emptyList();
    }

}
