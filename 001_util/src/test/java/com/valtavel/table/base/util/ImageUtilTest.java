/*
 * Checks two ImageUtil helpers on small RGB images: cutting out a region at a fractional offset,
 * and a Base64 encode-decode round trip that must keep the width and the pixel colours.
 */
package com.valtavel.table.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageUtilTest {

    @Test
    void extractPieceOfImageCutsTheRegionAtItsOffset() {
        BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        image.setRGB(30, 20, Color.RED.getRGB());
        image.setRGB(59, 49, Color.BLUE.getRGB());

        // The fractions are dropped, not rounded: 30.9 and 20.5 give an origin of (30, 20) and
        // 30.2 gives a width of 30, so pixel (30, 20) becomes (0, 0) and (59, 49) becomes (29,
        // 29).
        BufferedImage piece = ImageUtil.extractPieceOfImage(image, 30.9, 20.5, 30.2, 30);

        assertEquals(30, piece.getWidth());
        assertEquals(30, piece.getHeight());
        assertEquals(Color.RED.getRGB(), piece.getRGB(0, 0));
        assertEquals(Color.BLUE.getRGB(), piece.getRGB(29, 29));
    }

    @Test
    void base64RoundTripKeepsThePixels() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 2, Color.RED.getRGB());

        BufferedImage read = ImageUtil.getImageFromBase64(ImageUtil.imageToBase64(image));

        assertEquals(4, read.getWidth());
        assertEquals(Color.RED.getRGB(), read.getRGB(3, 2));
    }
}
