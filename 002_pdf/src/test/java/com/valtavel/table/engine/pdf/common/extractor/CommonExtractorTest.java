/*
 * Builds a one-page, text-only table in memory and runs CommonExtractor.extractTables over one
 * region, with usePdfTextSequence and splitByExtraChunk set. The test then checks every cell's
 * row, column and text.
 */
package com.valtavel.table.engine.pdf.common.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.engine.pdf.v1.model.CoordSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import technology.tabula.ObjectExtractor;
import technology.tabula.Rectangle;

class CommonExtractorTest {

    /** Writes each row's cells at the given x positions, rows 20 apart from y 700 down. */
    private static PDDocument textTable(float[] xs, String[][] rows) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length; c++) {
                    // Each cell gets its own text object, so newLineAtOffset starts from the
                    // origin and the xs are absolute positions.
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 10);
                    // A lone "-" is raised 6, so it stays a chunk of its own.
                    cs.newLineAtOffset(xs[c], 700 - 20 * r + ("-".equals(rows[r][c]) ? 6 : 0));
                    cs.showText(rows[r][c]);
                    cs.endText();
                }
            }
        }
        // The caller owns the document and must close it.
        return doc;
    }

    private static List<HexTable> extract(PDDocument doc) {
        ExtractConfig config = new ExtractConfig();
        config.setExtractMethod(2);
        config.setUsePdfTextSequence(true);
        config.setSplitByExtraChunk(true);
        // Tabula rectangles are top, left, width and height from the top-left corner, so this one
        // spans 120 to 220 down and 40 to 540 across. On A4, which is 841.89 tall, baselines at y
        // 700 to 640 lie about 142 to 202 from the top, inside the region.
        CoordSpec spec = new CoordSpec(new Rectangle(120, 40, 500, 100));
        spec.setPage(1);
        return CommonExtractor.extractTables(new ArrayList<>(Collections.singletonList(spec)),
                new ObjectExtractor(doc), config, null, null);
    }

    @Test
    void fiveArgumentOverloadExtractsATextTableAndKeepsAMinusSign() throws Exception {
        // Row 1 has four cells: the "-" at x 340 and 12.50 at x 345 both fall under Amount, which
        // the other rows place at 340.
        try (PDDocument doc = textTable(new float[]{60, 200, 340, 345}, new String[][]{
                {"Item", "Qty", "Amount"},
                {"Apples", "3", "-", "12.50"},
                {"Pears", "7", "8.25"},
                {"Plums", "2", "4.00"}})) {
            List<HexTable> tables = extract(doc);

            assertEquals(1, tables.size());
            List<String> texts = new ArrayList<>();
            for (CellItem cell : tables.get(0).getCellItemList()) {
                texts.add(cell.getRowNo() + "," + cell.getColNo() + " " + cell.getTextChunk().getText().trim());
            }
            // The raised minus is joined in front of 12.50 in column 2, so the row keeps three
            // columns and reads -12.50. Cells come row by row, left to right, numbered from 0.
            assertEquals(List.of("0,0 Item", "0,1 Qty", "0,2 Amount", "1,0 Apples", "1,1 3", "1,2 -12.50",
                    "2,0 Pears", "2,1 7", "2,2 8.25", "3,0 Plums", "3,1 2", "3,2 4.00"), texts);
        }
    }
}
