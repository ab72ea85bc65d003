/*
 * Strips text and images from PDF content, and supplies the horizontal and vertical table rulings
 * for a page. Text removal builds a new page from a page's own content stream and appends it to
 * the document. It then walks the page's Form XObjects, blanking the strings in nested streams and
 * deleting nested image XObjects recursively. getHVRulingPair prefers the rulings already found on
 * the Tabula page. When there are too few, it renders the document's first page in gray, detects
 * lines in that image and keeps those near the region of interest, caching each rendered image in
 * the caller's map by page number.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.detection.HexNurminenDetectionAlgorithm;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.rendering.ImageType;

import technology.tabula.CohenSutherlandClipping;
import technology.tabula.Page;
import technology.tabula.Pair;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;

public class PDFUtil {

    /**
     * Blanks, rather than deletes, every string shown by Tj and TJ in one stream, so the operator
     * sequence and operand counts stay intact. The operand of each operator is taken to be the
     * token just before it. A stream that fails to parse is left untouched, and the stream is
     * rewritten only when at least one string was blanked.
     */
    public static void removeText(COSStream pdStream) {
    	try {
			PDFStreamParser parser = new PDFStreamParser(pdStream);
			try {
				parser.parse();
			} catch (Exception e) {
				return;
			}
			List<Object> tokens = parser.getTokens();
			boolean isRemove = false;
			for (int i = 0; i < tokens.size(); i++) {
				Object token = tokens.get(i);
				if (token instanceof Operator) {
					Operator operator = (Operator) token;
					if (operator.getName().equals("Tj")) {
						COSString previous = (COSString) tokens.get(i - 1);
						previous.setValue("".getBytes(StandardCharsets.ISO_8859_1));
						isRemove = true;
					} else if (operator.getName().equals("TJ")) {
						COSArray previous = (COSArray) tokens.get(i - 1);
						for (int k = 0; k < previous.size(); k++) {
							Object arrElement = previous.getObject(k);
							if (arrElement instanceof COSString) {
								COSString cosString = (COSString) arrElement;
								cosString.setValue("".getBytes(StandardCharsets.ISO_8859_1));
								isRemove = true;
							}
						}
					}
				}
			}
			if (isRemove) {
				OutputStream out = pdStream.createOutputStream();
				ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
				tokenWriter.writeTokens(tokens);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure is printed and rethrown unchecked with only its message, so the
			// thrown exception does not chain the original one.
			throw new RuntimeException(e.getMessage());
		}
    }

    /**
     * Appends a text-free copy of the page to the document. The page passed in keeps its content
     * but loses its annotations. The filtered tokens come from the original content stream and
     * become the new page's contents only at the end, after its resources have been cleaned.
     */
    public static void removeText(PDDocument document, PDPage page) throws IOException {
        page.setAnnotations(null);
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        List<Object> newTokens = new ArrayList<>();
        for (Object token : tokens) {
            if (token instanceof Operator) {
                Operator op = (Operator) token;
                // Each of these operators is dropped. Standalone strings were already skipped and
                // BI carries its image data itself, so only TJ also drops the token kept just
                // before it, its array operand.
                if ("TJ".equals(op.getName()) || "Tj".equals(op.getName()) || op.getName().equals("BI")) {
                    // remove the last token added before this operator
                    if ("TJ".equals(op.getName())) {
                        // For a sequence "array TJ", the array is the last element of newTokens at
                        // this point, so removing it and skipping TJ drops the pair; newTokens
                        // must not be empty here.
                        newTokens.remove(newTokens.size() - 1);
                    }
                    continue;
                }
            } else if (token instanceof COSString) {
                continue;
            }
            newTokens.add(token);
        }
        // The new page takes the original's crop box as its media box, then cloneMerge copies the
        // original page dictionary's entries, resources included, into it.
        final PDPage newPage = new PDPage(page.getCropBox());
        PDFCloneUtility cloner = new PDFCloneUtility(document);
        cloner.cloneMerge(page, newPage);

        document.addPage(newPage);
        final PDResources resources = newPage.getResources();
        final COSDictionary cosDict = resources.getCOSObject();
        final COSDictionary xObjDict = cosDict.getCOSDictionary(COSName.XOBJECT);
        for (final COSName ext : resources.getXObjectNames()) {
            //check   is Image
            if (resources.isImageXObject(ext)) {
                // Finding one image XObject removes the new page's whole XObject entry from its
                // resources, not just that image's entry.
                cosDict.removeItem(COSName.XOBJECT);
            } else {
                final COSStream object = (COSStream) xObjDict.getDictionaryObject(ext);
                //Only Form XObjects are processed further
                COSBase nameTmp = object.getItem(COSName.SUBTYPE);
                // A subtype that is missing or is not a name falls through and is handled like a
                // Form.
                if (nameTmp instanceof COSName) {

                    COSName name = (COSName) nameTmp;
                    if (!(Objects.equals(name.getName(), "Form") || Objects.equals(name.getName(), "form"))) {
                        continue;
                    }
                }
                // remove image and text
                //Object  resources
                COSDictionary dict = (COSDictionary) object.getItem(COSName.RESOURCES);
                if (dict == null) {
                    continue;
                }
                //Object XOBJECT
                dict = (COSDictionary) dict.getDictionaryObject(COSName.XOBJECT);
                if (dict == null) {
                    continue;
                }

                //childDicts ={ COSName : COSObject }
                //Copy the key set so entries can be removed from the dictionary while iterating
                List<COSName> items = new ArrayList<>(dict.keySet());

                // Each child stream of a Form first loses its nested images, then has its text
                // blanked. removeImgs may delete the child's own entry from dict, but removeText
                // still runs on the stream object already in hand.
                for (int i = 0; i < items.size(); i++) {
                    COSName cName = items.get(i);
                    COSBase cObj = dict.getDictionaryObject(cName);
                    if (cObj instanceof COSStream) {
                        //remove img
                        removeImgs(dict, cName, (COSStream) cObj);
                        //remove text
                        removeText((COSStream) cObj);
                    }
                }
            }
        }
        // The filtered tokens are written Flate-compressed into a fresh stream created for the
        // document and set as the new page's contents.
        PDStream newContents = new PDStream(document);
        final OutputStream out = newContents.createOutputStream(COSName.FLATE_DECODE);
        ContentStreamWriter writer = new ContentStreamWriter(out);
        writer.writeTokens(newTokens);
        out.close();
        newPage.setContents(newContents);
    }

    /**
     * Walks an XObject tree depth-first. A stream whose subtype is Image or image is removed from
     * its parent dictionary, and its own Resources XObjects are still visited whether or not it
     * was removed. Every child entry is expected to be a stream.
     */
    private static void removeImgs(COSDictionary parent, COSName cNameParent, COSStream cObjParent) {
        COSBase nameTmp2 = cObjParent.getItem(COSName.SUBTYPE);
        if (nameTmp2 instanceof COSName) {
            COSName name = (COSName) nameTmp2;
            //Delete if IMAGE
            if (Objects.equals(name.getName(), "Image") || Objects.equals(name.getName(), "image")) {
                parent.removeItem(cNameParent);
            }
        }
        COSDictionary dict = (COSDictionary) cObjParent.getItem(COSName.RESOURCES);
        if (dict == null) {
            return;
        }
        dict = (COSDictionary) dict.getDictionaryObject(COSName.XOBJECT);
        if (dict == null || dict.size() <= 0) {
            return;
        }
        // The keys are copied so that entries removed during recursion do not disturb the
        // iteration.
        List<COSName> items = new ArrayList<>(dict.keySet());
        for (int i = 0; i < items.size(); i++) {
            COSName cName = items.get(i);
            COSStream cObj = (COSStream) dict.getDictionaryObject(cName);
            removeImgs(dict, cName, cObj);
        }
    }

    /**
     * Returns the horizontal and vertical rulings of a page, detecting them from a
     * rendered gray image when the page itself has too few.
     */
    public static Pair<List<Ruling>, List<Ruling>> getHVRulingPair(PDDocument pdDocument, Page page, Rectangle roi,
                                                                   Map<Integer, BufferedImage> bufferedImageMap) throws IOException {
        // Rendering uses 72 * scale dpi; at scale 1 one pixel equals one PDF point, so detected
        // coordinates need no conversion and the division by scale leaves them unchanged.
        int scale = 1;
        List<Ruling> rulings = page.getHorizontalRulings();
        List<Ruling> v_rulings = page.getVerticalRulings();

        // The first page never falls back to image detection and returns its own rulings after
        // filtering.
        if (page.getPageNumber() == 1) {
            List<Ruling> new_v_rulings = new ArrayList<>();
            for (int i = 0; i < v_rulings.size(); i++) {
                if (v_rulings.get(i).getHeight() > 35) {
                    new_v_rulings.add(v_rulings.get(i));
                }
            }

            // With more than 12 tall vertical rulings, horizontal rulings more than 10 above the
            // first kept vertical's top are removed in place from the list the page returned. For
            // example, a vertical top of 100 drops a horizontal at top 85 (90 > 85) but keeps one
            // at 95; i-- revisits the index shifted by each removal.
            if (new_v_rulings.size() > 12) {
                for (int i = 0; i < rulings.size(); i++) {
                    if (new_v_rulings.get(0).getTop() - 10 > rulings.get(i).getTop()) {
                        rulings.remove(i);
                        i--;
                    }
                }
            }

            return new Pair<>(rulings, new_v_rulings);
        }
        // Other pages use their own rulings only when both directions have more than 5; otherwise
        // lines are detected from a rendered image.
        if (rulings.size() > 5 && v_rulings.size() > 5) {
            return new Pair<>(rulings, v_rulings);
        }
        BufferedImage image_gray;
        if (bufferedImageMap.containsKey(page.getPageNumber())) {
            image_gray = bufferedImageMap.get(page.getPageNumber());
        } else {
            // An empty document first gets the text-free copy appended by removeText, so index 0
            // below renders that copy.
            if (pdDocument.getNumberOfPages() == 0) {
                PDFUtil.removeText(pdDocument, page.getPDPage());
            }
            pdDocument.setAllSecurityToBeRemoved(true);
            // Page index 0 is rendered whatever the page number, while the cache key is the page
            // number.
            image_gray = Utils.documentConvertToImage(pdDocument, 0, 72 * scale, ImageType.GRAY);
            bufferedImageMap.put(page.getPageNumber(), image_gray);
        }

        HexNurminenDetectionAlgorithm algorithm = new HexNurminenDetectionAlgorithm();
        List<Ruling> horizontalRulings = algorithm.getHorizontalRulings(image_gray);
        horizontalRulings = collapseOrientedAndResizeRulings(scale, horizontalRulings);

        List<Ruling> verticalRulings = algorithm.getVerticalRulings(image_gray);
        verticalRulings = collapseOrientedAndResizeRulings(scale, verticalRulings);

        // The region is widened before clipping. A roi with top 100, left 50, width 200 and height
        // 80 gives top 95, left 45, width 216 and height 96, reaching 11 beyond the original right
        // and bottom edges.
        Rectangle resize = new Rectangle(roi.getTop() - 5, roi.getLeft() - 5, (float) (roi.getWidth() + 16), (float) (roi.getHeight() + 16));
        CohenSutherlandClipping clipping = new CohenSutherlandClipping(resize);

        // Only rulings for which the clipper's clip returns true against the widened region are
        // kept.
        List<Ruling> hLines = horizontalRulings.stream().filter(clipping::clip)
                .collect(Collectors.toList());

        List<Ruling> vLines = verticalRulings.stream().filter(clipping::clip)
                .collect(Collectors.toList());
        return new Pair<>(hLines, vLines);
    }

    /**
     * Merges the detected rulings through Tabula's collapseOrientedRulings with a tolerance of 5,
     * then divides every endpoint by scale in place. It serves the vertical rulings as well as the
     * horizontal ones.
     */
    private static List<Ruling> collapseOrientedAndResizeRulings(int scale, List<Ruling> horizontalRulings) {
        horizontalRulings = Ruling.collapseOrientedRulings(horizontalRulings, 5);
        horizontalRulings.forEach(ruling -> {
            ruling.x1 = ruling.x1 / scale;
            ruling.y1 = ruling.y1 / scale;
            ruling.x2 = ruling.x2 / scale;
            ruling.y2 = ruling.y2 / scale;
        });
        return horizontalRulings;
    }
}
