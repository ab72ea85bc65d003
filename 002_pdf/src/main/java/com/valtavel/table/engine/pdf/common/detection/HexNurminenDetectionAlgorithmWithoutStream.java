/*
 * Turns a page into table areas using lines alone: vector rulings and rulings scanned from a gray
 * rendering are pooled per orientation, overlapping ones are merged, cells are built where
 * horizontals and verticals meet, and neighbouring cells are grouped into areas.
 */
package com.valtavel.table.engine.pdf.common.detection;

import com.valtavel.table.engine.pdf.v1.detection.HexNurminenDetectionAlgorithm;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.rendering.ImageType;

import technology.tabula.Page;
import technology.tabula.Rectangle;
import technology.tabula.Ruling;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

/**
 * Finds table areas from ruling lines only: the page's own rulings and those seen in its image at
 * 72 dpi, where one pixel is one point. No text-based (stream) detection.
 */
public class HexNurminenDetectionAlgorithmWithoutStream extends HexNurminenDetectionAlgorithm {

    @Override
    public List<Rectangle> detect(Page page) {
        BufferedImage image;
        try {
            image = Utils.pageConvertToImage(page.getPDPage(), 72, ImageType.GRAY);
        } catch (IOException e) {
            // detect cannot declare IOException, so a rendering failure leaves as an unchecked
            // exception.
            throw new UncheckedIOException(e);
        }
        // These are fresh lists, so the image rulings are not added to the lists the page hands
        // out.
        List<Ruling> horizontalRulings = new ArrayList<>(page.getHorizontalRulings());
        horizontalRulings.addAll(getHorizontalRulings(image));
        List<Ruling> verticalRulings = new ArrayList<>(page.getVerticalRulings());
        verticalRulings.addAll(getVerticalRulings(image));

        // Merging overlapping collinear rulings makes a line that is found both in the content and
        // in the image count once.
        horizontalRulings = Ruling.collapseOrientedRulings(horizontalRulings);
        verticalRulings = Ruling.collapseOrientedRulings(verticalRulings);
        return SpreadsheetExtractionAlgorithm.findSpreadsheetsFromCells(
                SpreadsheetExtractionAlgorithm.findCells(horizontalRulings, verticalRulings));
    }
}
