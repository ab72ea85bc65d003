package com.valtavel.table.engine.pdf.v1.util;

import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.ObjectExtractor;
import technology.tabula.Rectangle;

public final class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    private static final String DEFAULT_PASSWORD = "";

    /**
     * 打开一个文档
     *
     * @param documentPath 文档路径
     *
     * @return  {@link PDDocument}
     * @throws IOException 打开失败
     */
    public static PDDocument openPdf(String documentPath, String pwd) throws IOException {
        return openPdf(new File(documentPath), pwd);
    }

    public static PDDocument openPdf(File file, String pwd) throws IOException {
        PDDocument document;

        log.info("打开了文档  --> [{}]", file.getAbsolutePath());

        // A supplied non-empty password is used as given.
        if (pwd != null && !pwd.isEmpty()) {
            document = PDDocument.load(file, pwd);
        } else {
            document = PDDocument.load(file);

            // An encrypted file opened without a password is closed and reloaded with
            // DEFAULT_PASSWORD. It is then flagged so that security is removed when the document
            // is saved.
            if (document.isEncrypted()) {
                document.close();
                document = PDDocument.load(file, DEFAULT_PASSWORD);
                document.setAllSecurityToBeRemoved(true);
            }
        }
        return document;
    }

    /**
     * 从可变数量输入形状中查找边界矩形。每个输入形状必须有一个非空白边界矩形，但边界矩形不必相互重叠。边界矩形的联合可能是不连续的。
     *
     * @param shapes  形状
     *
     * @return Rectangle
     */
    public static Rectangle bounds(Collection<? extends Shape> shapes) {
        // The union must be seeded from the first shape. Starting from an empty Rectangle would
        // add a stray origin point to the bounds.
        if (shapes.isEmpty())
            throw new IllegalArgumentException("shapes can't be empty");
        Iterator<? extends Shape> iter = shapes.iterator();
        Rectangle rv = new Rectangle();
        rv.setRect(iter.next().getBounds2D());
        while (iter.hasNext()) {
            // The union is written into rv in place, so rv grows to cover each shape in turn.
            Rectangle2D.union(iter.next().getBounds2D(), rv, rv);
        }
        return rv;
    }

    /**
     * 关闭文档抽取器
     *
     * @param extractor {@link ObjectExtractor}
     */
    public static void closeQuietly(ObjectExtractor extractor) {
        if (null != extractor) {
            try {
                extractor.close();
            } catch (IOException e) {
                log.error("关闭文档异常.", e);
            }
        }
    }

    /**
     * 通用可关闭资源清理方法，这里也可以使用 try-resource
     *
     * @param t Autoclose Object
     * @param <T> 声明
     */
    public static <T extends Closeable> void closeQuietly(T t) {
        if (null != t) {
            try {
                t.close();
                log.info("关闭PDF文档成功!!!");
            } catch (IOException e) {
                log.error("关闭文档异常.", e);
            }
        }
    }

    public static BufferedImage documentConvertToImage(PDDocument document, int pageIndex, float dpi, ImageType imageType)
            throws IOException {
        // This returns null instead of throwing on any render failure, so callers must check for
        // null.
        try {
            PDFRenderer renderer = new PDFRenderer(document);
            // The page is rendered at half the requested DPI and then scaled up by 2 into a
            // grayscale image. For example, dpi 300 renders at 150, and a 1275×1650 render becomes
            // 2550×3300.
            BufferedImage image = renderer.renderImageWithDPI(pageIndex, dpi / 2, imageType);
            Image resizedImage = image.getScaledInstance(image.getWidth() * 2, image.getHeight() * 2, Image.SCALE_SMOOTH);
            BufferedImage outputImage = new BufferedImage(image.getWidth() * 2, image.getHeight() * 2, BufferedImage.TYPE_BYTE_GRAY);
            outputImage.getGraphics().drawImage(resizedImage, 0, 0, null);
            return outputImage;
        } catch (Exception ex) {
            log.error("转换图片异常", ex);
            return null;
        }
    }

    public static BufferedImage pageConvertToImage(PDPage page, float dpi, ImageType imageType)
            throws IOException {
        // A copy of the page, holding the attributes it inherits, is placed in a temporary document
        // only so it can be rendered on its own; the page itself keeps its parent.
        PDDocument document = new PDDocument();
        try {
            PDPage copy = copyWithInheritedAttributes(page);
            document.addPage(copy);
            PDFRenderer renderer = new PDFRenderer(document);
            // 设置缩放比
            BufferedImage image = renderer.renderImage(0, dpi / 72.0f, imageType);
            // The copy is detached before the temporary document is closed in the finally block.
            document.removePage(copy);
            return image;
        } finally {
            document.close();
        }
    }

    /**
     * A shallow copy of the page with the attributes it inherits from its page tree set on it, so
     * it can stand in another document while the page itself keeps its parent.
     */
    public static PDPage copyWithInheritedAttributes(PDPage page) {
        PDPage copy = new PDPage(new COSDictionary(page.getCOSObject()));
        copy.setResources(page.getResources());
        copy.setMediaBox(page.getMediaBox());
        copy.setCropBox(page.getCropBox());
        copy.setRotation(page.getRotation());
        return copy;
    }

    /**
     * 隐藏构造函数
     */
    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
