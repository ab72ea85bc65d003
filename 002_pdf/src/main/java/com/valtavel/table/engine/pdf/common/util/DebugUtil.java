/*
 * Paints detected geometry over an RGB rendering of one chosen page so it can be inspected:
 * debuggerRect draws rectangles and debuggerLine draws rulings, each shape in a random colour.
 * Both public methods return at once unless pageNumber is positive and equals the page's own
 * number, so calls can stay in place and be switched on for a single page.
 */
package com.valtavel.table.engine.pdf.common.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.rendering.ImageType;

import technology.tabula.Page;
import technology.tabula.Ruling;
import technology.tabula.Utils;

public final class DebugUtil {

    public static void debuggerRect(Page page, List<Rectangle> rectangles, int pageNumber) throws IOException {
        // Zero or a negative page number turns the method off before any rendering is done.
        if (pageNumber <= 0) {
            // 不开启
            return;
        }

        if (page.getPageNumber() == pageNumber) {
            // At 72 dpi one image pixel equals one PDF point, so page coordinates are drawn
            // without scaling.
            BufferedImage page_image = Utils.pageConvertToImage(page.getPDPage(), 72, ImageType.RGB);
            Graphics2D g2d = page_image.createGraphics();
            for (Rectangle r : rectangles) {
                // Each channel falls in 0..254 because Math.random() is below 1; a fresh colour
                // per shape keeps neighbouring shapes apart.
                g2d.setColor(new Color((int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255)));

                g2d.drawRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
            }
            System.out.println();
        }
    }

    public static void debuggerLine(Page page, List<Ruling> verticalRulings, List<Ruling> horizontalRulings, int pageNumber) throws IOException {
        if (pageNumber <= 0) {
            // 不开启
            return;
        }

        if (page.getPageNumber() == pageNumber) {
            BufferedImage page_image = Utils.pageConvertToImage(page.getPDPage(), 72, ImageType.RGB);
            Graphics2D g2d = page_image.createGraphics();
            drawLine(verticalRulings, g2d);
            drawLine(horizontalRulings, g2d);
            System.out.println();
        }
    }

    private static void drawLine(List<Ruling> rulings, Graphics2D g2d) {
        for (Ruling v : rulings) {
            g2d.setColor(new Color((int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255)));
            g2d.drawLine((int) v.getX1(), (int) v.getY1(), (int) v.getX2(), (int) v.getY2());
        }
    }

    private DebugUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
