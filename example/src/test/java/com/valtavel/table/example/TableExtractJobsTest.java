package com.valtavel.table.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.pdfextract.TableExtract;
import com.valtavel.table.stubs.StandInServer;

import java.util.List;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableExtractJobsTest {

    private static HttpServer standIn;
    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0, "eng");
        url = "http://127.0.0.1:" + standIn.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    private static List<HexTable> extract(String pdf, ExtractConfig config) throws Exception {
        return TableExtract.Extract("src/test/resources/" + pdf, config, "", "");
    }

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
        assertTrue(extract("ruled.pdf", TableExtract.getDefalutConfig()).isEmpty());
    }

    @Test
    void lockedPdfOpensWithItsPasswordOnly() throws Exception {
        assertRuledTables(TableExtract.Extract("src/test/resources/ruled-locked.pdf",
                TableExtract.getDefalutConfig(), url + "/detect", "secret"));
        assertThrows(InvalidPasswordException.class, () -> TableExtract.Extract(
                "src/test/resources/ruled-locked.pdf", TableExtract.getDefalutConfig(), url + "/detect", "wrong"));
    }

    @Test
    void scannedPageIsReadThroughOcr() throws Exception {
        ExtractConfig config = TableExtract.getDefalutConfig();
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

        String[][] rows = tables.stream().map(t -> ExtractExample.toRows(t.getCellItemList()))
                .filter(r -> r.length == 7).findFirst().orElseThrow();
        assertArrayEquals(new String[]{"交易日期", "摘要", "收入", "支出", "余额"}, rows[0]);
        assertArrayEquals(new String[]{"2024-01-02", "工资", "8000.00", "", "18000.00"}, rows[1]);
        assertArrayEquals(new String[]{"2024-01-28", "水电费", "", "188.20", "13567.75"}, rows[6]);
    }

    @Test
    void jijinStatementFindsBothPagesFromRulingLines() throws Exception {
        List<HexTable> tables = extract("jijin.pdf", TableExtract.getJjinduizhangdanCOnfig());

        assertEquals(2, tables.size());
        String[][] first = ExtractExample.toRows(tables.get(0).getCellItemList());
        String[][] second = ExtractExample.toRows(tables.get(1).getCellItemList());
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
