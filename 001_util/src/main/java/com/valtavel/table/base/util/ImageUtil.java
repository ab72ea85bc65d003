/*
 * Static helpers that convert images to and from Base64 text and reshape BufferedImage objects by
 * adding margins, turning them by quarter turns, cropping and thresholding. The methods share no
 * state. Each builds a new image except threshold, which rewrites its argument, and
 * rotateClockwise with zero, which returns its argument.
 */
package com.valtavel.table.base.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImageUtil {
    /**
     * Uses the basic Base64 alphabet, so invalid characters make decode throw
     * IllegalArgumentException before any image reading starts.
     */
    public static BufferedImage getImageFromBase64(String base64) throws IOException {
        Base64.Decoder base64Decoder = Base64.getDecoder();
        byte[] code = base64Decoder.decode(base64);
        try (ByteArrayInputStream in = new ByteArrayInputStream(code)) {
            // ImageIO.read returns null when no registered reader recognises the bytes, so callers
            // may receive null. It closes the ImageInputStream itself.
            return ImageIO.read(ImageIO.createImageInputStream(in));
        }
    }

    public static BufferedImage paintWhiteBorder(BufferedImage src, int top, int right, int left, int bottom) {
        return paintBorder(src, top, right, left, bottom, Color.white);
    }

    /**
     * Margins come in the order top, right, left, bottom. The result is TYPE_INT_RGB, so source
     * transparency is lost. For example, a 100x50 source with margins 10, 5, 5, 10 gives a 110x70
     * image with the source at (5, 10).
     */
    public static BufferedImage paintBorder(BufferedImage src, int top, int right, int left, int bottom, Color color) {
        int height = src.getHeight();
        int width = src.getWidth();

        BufferedImage img = new BufferedImage(width + left + right, height + top + bottom, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, left, top, null);

        g.setColor(color);
        int imgH = img.getHeight();
        int imgW = img.getWidth();

        // Top and bottom strips span the full width, so the corners are filled; zero margins are
        // skipped.
        if (top != 0) {
            //上
            g.fillRect(0, 0, imgW, top);
        }
        if (right != 0) {
            //右
            g.fillRect(left + width, 0, right, imgH);
        }
        if (bottom != 0) {
            //下
            g.fillRect(0, top + height, imgW, bottom);
        }
        if (left != 0) {
            //左
            g.fillRect(0, 0, left, imgH);
        }

        return img;
    }

    /**
     * rotate counts clockwise quarter turns, and only 1, 2 and 3 get a matching translation.
     */
    public static BufferedImage rotateClockwise(BufferedImage bufferedImage, int rotate) {
        if (rotate == 0) {
            return bufferedImage;
        }

        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        BufferedImage rotateImg = null;
        // An odd count swaps the sides, so a 100x50 image turned once becomes 50x100.
        if (rotate % 2 == 0) {
            rotateImg = new BufferedImage(width, height, bufferedImage.getType());
        } else {
            rotateImg = new BufferedImage(height, width, bufferedImage.getType());
        }

        // Because translate is set before rotate, each point is rotated first and then shifted.
        // For rotate 1, source point (x, y) lands at (height - y, x), which falls inside the new
        // canvas.
        AffineTransform trans = new AffineTransform();

        if (rotate == 1) {
            trans.translate(height, 0);
        }
        if (rotate == 2) {
            trans.translate(width, height);
        }
        if (rotate == 3) {
            trans.translate(0, width);
        }

        trans.rotate(Math.PI / 2 * rotate);

        Graphics2D graphics2D = (Graphics2D) rotateImg.getGraphics();
        graphics2D.setTransform(trans);
        graphics2D.drawImage(bufferedImage, 0, 0, null);

        return rotateImg;
    }

    /**
     * 截取图片
     */
    public static BufferedImage extractPieceOfImage(BufferedImage image, double x, double y, double width, double height) {
        // The casts truncate toward zero, so an x of 10.9 becomes 10. The source rectangle equals
        // the output size, so pixels are copied without scaling.
        int imageX = (int) x;
        int imageY = (int) y;
        int imageW = (int) width;
        int imageH = (int) height;
        BufferedImage bufferedImage = new BufferedImage(imageW, imageH, image.getType());
        Graphics2D g = bufferedImage.createGraphics();
        g.drawImage(image, 0, 0, imageW, imageH, imageX, imageY, imageX + imageW, imageY + imageH, null);
        return bufferedImage;
    }

    /**
     * Produces PNG bytes, then one Base64 string without line breaks.
     */
    public static String imageToBase64(BufferedImage image) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        String s = Base64.getEncoder().encodeToString(bos.toByteArray());
        bos.flush();
        bos.close();
        return s;
    }


    /**
     * Only the first band of each pixel is compared. With threshold 128, a value of 200 turns
     * white and a value of 100 turns black.
     */
    public static BufferedImage threshold(BufferedImage image, int threshold, int max) {
        Raster r = image.getRaster();
        int width = r.getWidth();
        int height = r.getHeight();
        for (int x = 0; x < width; ++x) {
            // Rows 0 and height - 1 are not visited, so they keep their original pixels.
            for (int y = 1; y < height - 1; ++y) {
                int[] currPixel = r.getPixel(x, y, (int[]) null);
                if (currPixel[0] >= threshold ) {
                    image.setRGB(x, y, Color.WHITE.getRGB());
                } else {
                    image.setRGB(x, y, Color.BLACK.getRGB());
                }
            }
        }
        return image;
    }
}
