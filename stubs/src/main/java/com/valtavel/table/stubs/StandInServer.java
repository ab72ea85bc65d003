package com.valtavel.table.stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtavel.table.base.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the table detection service that CascadeTableDetection posts a page image to (a
 * model server that no package provides). Bound to 127.0.0.1, port from the first argument.
 * POST /detect with {"image": base64 PNG} answers {"boarded": [], "boardLess": [[x1, y1, x2, y2]]}:
 * the box around the image's dark pixels, in its pixels, or no box for a blank image.
 * It also stands in for the general OCR service (a cloud service): POST /ocr with the same body
 * hands the image to Debian's tesseract (language from the second argument, eng by default) and
 * answers one item per word that tesseract read, with its text and its box in the image's pixels.
 */
public class StandInServer {

    private static final int DARK_THRESHOLD = 200;

    public static HttpServer start(int port, String ocrLanguage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/detect", exchange -> reply(exchange, detect(readImage(exchange))));
        server.createContext("/ocr", exchange -> reply(exchange, ocr(readImage(exchange), ocrLanguage)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "eng");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("detection stand-in on " + url + "/detect, OCR stand-in on " + url + "/ocr");
    }

    static Map<String, Object> detect(BufferedImage image) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int gray = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
                if (gray < DARK_THRESHOLD) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("boarded", Collections.emptyList());
        reply.put("boardLess", right < 0 ? Collections.emptyList()
                : List.of(new int[]{left, top, right + 1, bottom + 1}));
        return reply;
    }

    static Map<String, Object> ocr(BufferedImage image, String language) throws IOException {
        Path png = Files.createTempFile("ocr", ".png");
        try {
            ImageIO.write(image, "png", png.toFile());
            Process process = new ProcessBuilder("tesseract", png.toString(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + process.exitValue());
            }
            List<Map<String, Object>> items = new ArrayList<>();
            // columns: level page block par line word left top width height conf text; level 5 is a word
            for (String row : tsv.split("\n")) {
                String[] cols = row.split("\t");
                if (cols.length == 12 && "5".equals(cols[0]) && !cols[11].isBlank()) {
                    Map<String, Object> coord = new LinkedHashMap<>();
                    coord.put("x", Integer.parseInt(cols[6]));
                    coord.put("y", Integer.parseInt(cols[7]));
                    coord.put("width", Integer.parseInt(cols[8]));
                    coord.put("height", Integer.parseInt(cols[9]));
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("words", List.of(Collections.singletonMap("character", cols[11].trim())));
                    item.put("coords", List.of(coord));
                    items.add(item);
                }
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("errormsg", "OK");
            reply.put("items", items);
            return reply;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(png);
        }
    }

    static BufferedImage readImage(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return ImageUtil.getImageFromBase64(JSON.parseObject(body).getString("image"));
    }

    static void reply(HttpExchange exchange, Object reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
