package com.valtavel.table.engine.pdf.v1.detection;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;

import technology.tabula.Ruling;
import technology.tabula.detectors.NurminenDetectionAlgorithm;

/**
 * Adds ruling detection on a gray page image: straight dark runs of pixels long enough to be table
 * lines become Rulings, in image pixels.
 */
public class HexNurminenDetectionAlgorithm extends NurminenDetectionAlgorithm {

    /**
     * Gray values below this count as dark.
     */
    private static final int DARK_THRESHOLD = 200;

    /**
     * Length in pixels; shorter dark runs in a row are dropped so glyph strokes do not become
     * rulings.
     */
    private static final int HORIZONTAL_MIN_LENGTH = 30;

    /**
     * Length in pixels for runs down a column.
     */
    private static final int VERTICAL_MIN_LENGTH = 15;

    public List<Ruling> getHorizontalRulings(BufferedImage image) {
        return findRulings(image.getRaster(), true);
    }

    public List<Ruling> getVerticalRulings(BufferedImage image) {
        return findRulings(image.getRaster(), false);
    }

    /**
     * Scans every row (horizontal) or column (vertical) for dark runs. A thick line is reported
     * once, on its first row or column: a run that is mostly dark on the line before it is skipped.
     */
    private static List<Ruling> findRulings(Raster raster, boolean horizontal) {
        int lines = horizontal ? raster.getHeight() : raster.getWidth();
        int length = horizontal ? raster.getWidth() : raster.getHeight();
        int minLength = horizontal ? HORIZONTAL_MIN_LENGTH : VERTICAL_MIN_LENGTH;
        List<Ruling> rulings = new ArrayList<>();
        for (int line = 0; line < lines; line++) {
            int start = -1;
            // The extra step at pos == length counts as light, which closes a run that reaches the
            // image edge.
            for (int pos = 0; pos <= length; pos++) {
                boolean dark = pos < length && isDark(raster, horizontal, line, pos);
                if (dark && start < 0) {
                    start = pos;
                } else if (!dark && start >= 0) {
                    // Only the line above is checked: in a 2-pixel line on rows 20 and 21, row 21
                    // is skipped and row 20 is kept.
                    if (pos - start >= minLength && !continuesRun(raster, horizontal, line - 1, start, pos)) {
                        // Ruling takes top, left, width, height. pos is the first light pixel, so
                        // a run over x 10 to 159 ends at x2 = 160.
                        rulings.add(horizontal
                                ? new Ruling(line, start, pos - start, 0)
                                : new Ruling(start, line, 0, pos - start));
                    }
                    start = -1;
                }
            }
        }
        return rulings;
    }

    private static boolean continuesRun(Raster raster, boolean horizontal, int line, int start, int end) {
        if (line < 0) {
            return false;
        }
        int dark = 0;
        for (int pos = start; pos < end; pos++) {
            if (isDark(raster, horizontal, line, pos)) {
                dark++;
            }
        }
        // Strictly more than half: a 30-pixel run is skipped when 16 or more pixels above it are
        // dark.
        return dark * 2 > end - start;
    }

    private static boolean isDark(Raster raster, boolean horizontal, int line, int pos) {
        // Only band 0 is read, which is the gray level for a one-band image.
        int sample = horizontal ? raster.getSample(pos, line, 0) : raster.getSample(line, pos, 0);
        return sample < DARK_THRESHOLD;
    }
}
