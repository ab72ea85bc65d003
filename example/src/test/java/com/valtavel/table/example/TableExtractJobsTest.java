/*
 * Runs TableExtract.Extract end to end, on PDFs from the test resources and on statements drawn
 * into a temp directory. Tables are compared cell by cell after ExtractExample.toRows flattens
 * them. A local HTTP server is started once for the class and answers the /detect and /ocr URLs
 * that the tests pass.
 */
package com.valtavel.table.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.pdfextract.TableExtract;
import com.valtavel.table.pdfextract.model.DetectModel;
import com.valtavel.table.pdfextract.model.PageInfo;
import com.valtavel.table.pdfextract.service.impl.TbTableDetectServiceImpl;
import com.valtavel.table.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technology.tabula.ObjectExtractor;

class TableExtractJobsTest {

    /**
     * Shared by every test: started before the first test and stopped after the last.
     */
    private static HttpServer standIn;
    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0, "eng");
        // The URL is built from the port the server reports, so no fixed port is needed.
        url = "http://127.0.0.1:" + standIn.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        // With zero delay, the server stops without waiting for open exchanges.
        standIn.stop(0);
    }

    private static List<HexTable> extract(String pdf, ExtractConfig config) throws Exception {
        // Passes no detection URL and no password.
        return TableExtract.Extract("src/test/resources/" + pdf, config, "", "");
    }

    /**
     * The plain ruled file and the locked one must both give exactly these tables: a five-row
     * lattice table first and a three-row table on page 2.
     */
    private static void assertRuledTables(List<HexTable> tables) {
        assertEquals(2, tables.size());
        String[][] sales = ExtractExample.toRows(tables.get(0).getCellItemList());
        String[][] staff = ExtractExample.toRows(tables.get(1).getCellItemList());
        assertTrue(tables.get(0).isLattice());
        assertEquals(5, sales.length);
        assertArrayEquals(new String[]{"Region", "Q1", "Q2", "Total"}, sales[0]);
        assertArrayEquals(new String[]{"East", "60", "70", "130"}, sales[4]);
        assertEquals(2, tables.get(1).getPageNumber());
        assertEquals(3, staff.length);
        assertArrayEquals(new String[]{"Bob", "Tax", "2021"}, staff[2]);
    }

    @Test
    void defaultConfigExtractsTheRegionsTheDetectionServiceFinds() throws Exception {
        assertRuledTables(TableExtract.Extract("src/test/resources/ruled.pdf",
                TableExtract.getDefalutConfig(), url + "/detect", ""));
        // Without the detection URL, the same file gives no tables under the default config, so
        // the tables above come from the regions the service returns.
        assertTrue(extract("ruled.pdf", TableExtract.getDefalutConfig()).isEmpty());
    }

    @Test
    void lockedPdfOpensWithItsPasswordOnly() throws Exception {
        assertRuledTables(TableExtract.Extract("src/test/resources/ruled-locked.pdf",
                TableExtract.getDefalutConfig(), url + "/detect", "secret"));
        // A wrong password fails with PDFBox's InvalidPasswordException, which reaches the caller.
        assertThrows(InvalidPasswordException.class, () -> TableExtract.Extract(
                "src/test/resources/ruled-locked.pdf", TableExtract.getDefalutConfig(), url + "/detect", "wrong"));
    }

    @Test
    void scannedPageIsReadThroughOcr() throws Exception {
        ExtractConfig config = TableExtract.getDefalutConfig();
        // OCR requests go to the /ocr path of the same server, while detection uses /detect.
        config.setGeneralOcrUrl(url + "/ocr");
        List<HexTable> tables = TableExtract.Extract("src/test/resources/scanned.pdf", config, url + "/detect", "");

        assertEquals(1, tables.size());
        String[][] rows = ExtractExample.toRows(tables.get(0).getCellItemList());
        assertEquals(5, rows.length);
        assertEquals("Region", rows[0][0]);
        assertArrayEquals(new String[]{"East", "60", "70", "130"}, rows[4]);
    }

    @Test
    void liushuiStatementKeepsEmptyAmountColumns() throws Exception {
        List<HexTable> tables = extract("liushui.pdf", TableExtract.getLiuShuiConfig());

        // The statement table is picked as the one with 7 rows, a header plus six entries; any
        // other tables are ignored.
        String[][] rows = tables.stream().map(t -> ExtractExample.toRows(t.getCellItemList()))
                .filter(r -> r.length == 7).findFirst().orElseThrow();
        assertArrayEquals(new String[]{"交易日期", "摘要", "收入", "支出", "余额"}, rows[0]);
        // An empty string marks an amount column that is kept even where the entry has no value in
        // it.
        assertArrayEquals(new String[]{"2024-01-02", "工资", "8000.00", "", "18000.00"}, rows[1]);
        assertArrayEquals(new String[]{"2024-01-28", "水电费", "", "188.20", "13567.75"}, rows[6]);
    }

    /**
     * A callback that may throw IOException, which the standard functional interfaces do not
     * allow.
     */
    private interface Drawing {
        void draw(PDDocument doc, PDPageContentStream cs) throws IOException;
    }

    private static String statement(Path dir, Drawing drawing) throws IOException {
        File file = dir.resolve("statement.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // The content stream is closed before the save, so the page content is complete in the
            // file.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                drawing.draw(doc, cs);
            }
            // Each call overwrites statement.pdf in the given directory.
            doc.save(file);
        }
        return file.getPath();
    }

    /** Writes each row's cells at xs in 10 point text, rows 22 apart from y 706 down. */
    private static void rows(PDPageContentStream cs, PDFont font, float[] xs, String[][] rows) throws IOException {
        for (int r = 0; r < rows.length; r++) {
            // The loop runs over xs, so each row needs at least as many strings as there are x
            // positions. Each cell is its own text object with absolute offsets.
            for (int c = 0; c < xs.length; c++) {
                cs.beginText();
                cs.setFont(font, 10);
                cs.newLineAtOffset(xs[c], 706 - 22 * r);
                cs.showText(rows[r][c]);
                cs.endText();
            }
        }
    }

    @Test
    void liushuiRowWrappedAboveTheLastRowJoinsIt(@TempDir Path dir) throws Exception {
        // Rows fall at y 706, 684, 662, 640 and 618; the line at 640 has only a memo, with blanks
        // in every other column.
        String pdf = statement(dir, (doc, cs) -> rows(cs, PDType1Font.HELVETICA, new float[]{54, 154, 264, 354, 444},
                new String[][]{{"Date", "Memo", "In", "Out", "Balance"},
                        {"2024-01-02", "Salary", "8000.00", "", "18000.00"},
                        {"2024-01-05", "Rent", "", "3000.00", "15000.00"},
                        {"", "Water", "", "", ""},
                        {"2024-01-28", "Power", "", "188.20", "13567.75"}}));

        List<HexTable> tables = TableExtract.Extract(pdf, TableExtract.getLiuShuiConfig(), "", "");

        List<String> lastRow = new ArrayList<>();
        for (CellItem cell : tables.get(0).getCellItemList()) {
            // Row numbers start at 0 and the memo-only line does not become a row of its own, so
            // row 3 is the Power entry.
            if (cell.getRowNo() == 3) {
                lastRow.add(cell.getColNo() + " " + cell.getTextChunk().getText());
            }
        }
        // Water is joined after Power in the memo column. Column 2 has no cell because that
        // entry's In amount is empty.
        assertEquals(List.of("0 2024-01-28", "1 PowerWater", "3 188.20", "4 13567.75"), lastRow);
    }

    @Test
    void liushuiHeaderBelowALargeTitleStartsTheTable(@TempDir Path dir) throws Exception {
        // Letters stand for CJK characters through the font's ToUnicode map: ABCDEDFG reads
        // 对公客户账户明细 and the header row 交易日期 | 交易发生金额 | 账户余额 | 对方账号.
        String chinese = "对公客户账明细交易日期发生金额余方号";
        // A ToUnicode CMap with one-byte codes and one bfchar entry for each character of the
        // string.
        StringBuilder cmap = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                + "/CMapName /Letters def /CMapType 2 def\n1 begincodespacerange <00> <FF> endcodespacerange\n"
                + chinese.length() + " beginbfchar\n");
        for (int i = 0; i < chinese.length(); i++) {
            // Code 'A' + i maps to the i-th character, so the 18 characters take codes 0x41 to
            // 0x52, inside the <00> to <FF> range declared above.
            cmap.append(String.format("<%02X> <%04X>%n", 'A' + i, (int) chinese.charAt(i)));
        }
        cmap.append("endbfchar\nendcmap CMapName currentdict /CMap defineresource pop end end\n");
        String pdf = statement(dir, (doc, cs) -> {
            PDStream toUnicode = new PDStream(doc);
            try (OutputStream out = toUnicode.createOutputStream()) {
                out.write(cmap.toString().getBytes(StandardCharsets.US_ASCII));
            }
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.TYPE, COSName.FONT);
            dict.setItem(COSName.SUBTYPE, COSName.TYPE1);
            dict.setName(COSName.BASE_FONT, "Helvetica");
            // WinAnsi encoding makes the letters' bytes the same codes that showText writes and
            // the CMap looks up.
            dict.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
            // Text extraction prefers ToUnicode over the encoding, so only the extracted text
            // turns into CJK while the drawn glyphs stay Helvetica letters.
            dict.setItem(COSName.TO_UNICODE, toUnicode);
            PDType1Font font = new PDType1Font(dict);
            cs.beginText();
            // A 24-point title at y 780, well above the 10-point table.
            cs.setFont(font, 24);
            cs.newLineAtOffset(54, 780);
            cs.showText("ABCDEDFGABCDEDFGABCD");
            cs.endText();
            // A horizontal rule at y 700, 6 points below the header baseline at 706.
            cs.moveTo(50, 700);
            cs.lineTo(540, 700);
            cs.stroke();
            // The same font is used, so the header letters decode through the same map; the rows
            // land at y 706, 684 and 662.
            rows(cs, font, new float[]{54, 174, 294, 414}, new String[][]{{"HIJK", "HILMNO", "EDPO", "AQER"},
                    {"2024-01-02", "100.00", "900.00", "6222"}, {"2024-01-05", "200.00", "700.00", "6223"}});
        });

        String[][] rows = ExtractExample.toRows(
                TableExtract.Extract(pdf, TableExtract.getLiuShuiConfig(), "", "").get(0).getCellItemList());

        // The title never becomes a row: the header is row 0 and only the two data rows follow.
        assertArrayEquals(new String[]{"交易日期", "交易发生金额", "账户余额", "对方账号"}, rows[0]);
        assertEquals(3, rows.length);
    }

    @Test
    void liushuiDetectionGivesEachPagesSize() throws Exception {
        try (PDDocument doc = PDDocument.load(new File("src/test/resources/liushui.pdf"))) {
            List<PageInfo> pages = new TbTableDetectServiceImpl().detectTableByLiuSHui(
                    new DetectModel(new ObjectExtractor(doc), 1, null));

            assertEquals(1, pages.size());
            // 595.28 by 841.89 is the A4 size in points, so the page info is given in PDF units.
            assertEquals(595.28f, pages.get(0).getW(), 0.01f);
            assertEquals(841.89f, pages.get(0).getH(), 0.01f);
        }
    }

    @Test
    void jijinStatementFindsBothPagesFromRulingLines() throws Exception {
        // The jijin preset is run with no detection URL.
        List<HexTable> tables = extract("jijin.pdf", TableExtract.getJjinduizhangdanCOnfig());

        assertEquals(2, tables.size());
        String[][] first = ExtractExample.toRows(tables.get(0).getCellItemList());
        String[][] second = ExtractExample.toRows(tables.get(1).getCellItemList());
        // Tables are listed in page order, one per page here.
        assertEquals(1, tables.get(0).getPageNumber());
        assertEquals(5, first.length);
        assertArrayEquals(new String[]{"确认日期", "基金名称", "业务类型", "确认份额", "确认金额"}, first[0]);
        assertArrayEquals(new String[]{"2024-04-20", "稳健收益A", "申购", "800.00", "815.60"}, first[4]);
        assertEquals(2, tables.get(1).getPageNumber());
        assertTrue(tables.get(1).isLattice());
        assertEquals(3, second.length);
        assertArrayEquals(new String[]{"2024-05-28", "货币基金", "赎回", "150.00", "150.00"}, second[2]);
    }
}
