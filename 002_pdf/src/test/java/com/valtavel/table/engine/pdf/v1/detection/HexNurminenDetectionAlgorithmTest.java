/*
 * Draws two lines and a small stroke on a white gray image and checks the exact rulings that the
 * image scan returns.
 */
package com.valtavel.table.engine.pdf.v1.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import technology.tabula.Ruling;

class HexNurminenDetectionAlgorithmTest {

    @Test
    void findsEachDrawnLineOnceAndIgnoresShortMarks() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.BLACK);
        // a 2-pixel thick horizontal line, a vertical line and a short glyph-like stroke
        g.fillRect(10, 20, 150, 2);
        g.fillRect(50, 10, 1, 80);
        g.fillRect(100, 60, 8, 6);
        g.dispose();

        HexNurminenDetectionAlgorithm algorithm = new HexNurminenDetectionAlgorithm();
        List<Ruling> horizontal = algorithm.getHorizontalRulings(image);
        List<Ruling> vertical = algorithm.getVerticalRulings(image);

        // The 8 by 6 stroke gives runs of 8 across and 6 down, under the minimums of 30 and 15, so
        // it adds nothing.
        assertEquals(1, horizontal.size());
        Ruling h = horizontal.get(0);
        // The thick line darkens rows 20 and 21. Row 21's run sits under a dark run on row 20, so
        // only row 20 reports, from x 10 to 10 + 150 = 160.
        assertEquals(List.of(10f, 20f, 160f, 20f), List.of(h.x1, h.y1, h.x2, h.y2));
        assertEquals(1, vertical.size());
        Ruling v = vertical.get(0);
        // Column 50 is dark from row 10 to row 89, a run of 80, so the ruling ends at y 90.
        assertEquals(List.of(50f, 10f, 50f, 90f), List.of(v.x1, v.y1, v.x2, v.y2));
    }
}
