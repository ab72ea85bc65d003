/*
 * Command-line driver: chooses one of TableExtract's preset configs from the second argument and
 * sets the OCR URL when a fifth argument is given. It then runs extraction on the PDF and prints
 * each table's page, number and kind, followed by its cells as rows joined with " | ".
 */
package com.valtavel.table.example;

import com.valtavel.table.engine.pdf.common.model.CellItem;
import com.valtavel.table.engine.pdf.common.model.ExtractConfig;
import com.valtavel.table.engine.pdf.common.model.HexTable;
import com.valtavel.table.pdfextract.TableExtract;

import java.util.Arrays;
import java.util.List;

/**
 * Example: extracts the tables of a PDF and prints them.
 * Usage: ExtractExample &lt;pdf&gt; &lt;default|liushui|jijin&gt; [detectServerUrl] [password] [ocrUrl]
 */
public class ExtractExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ExtractExample <pdf> <default|liushui|jijin> [detectServerUrl] [password] [ocrUrl]");
            System.exit(2);
        }
        ExtractConfig config;
        // Any other value, including a misspelling, falls back to the default config.
        switch (args[1]) {
            case "liushui":
                config = TableExtract.getLiuShuiConfig();
                break;
            case "jijin":
                config = TableExtract.getJjinduizhangdanCOnfig();
                break;
            default:
                config = TableExtract.getDefalutConfig();
        }
        if (args.length > 4) {
            config.setGeneralOcrUrl(args[4]);
        }
        // An omitted detection server or password is passed as an empty string, not null.
        String detectServer = args.length > 2 ? args[2] : "";
        String password = args.length > 3 ? args[3] : "";
        for (HexTable table : TableExtract.Extract(args[0], config, detectServer, password)) {
            System.out.println("page " + table.getPageNumber() + " table " + table.getTableNum() + " "
                    + (table.isLattice() ? "lattice" : "stream"));
            for (String[] row : toRows(table.getCellItemList())) {
                System.out.println(String.join(" | ", row));
            }
        }
    }

    /**
     * Places each cell's text at its start row and column; columns without a cell stay empty.
     */
    static String[][] toRows(List<CellItem> cells) {
        // With no cells, both counts stay 0 and the grid is empty.
        int rows = 0;
        int cols = 0;
        for (CellItem cell : cells) {
            // Example: cells at (0,0) and (2,3) give a 3 by 4 grid with 10 empty slots.
            rows = Math.max(rows, cell.getRowNo() + 1);
            cols = Math.max(cols, cell.getColNo() + 1);
        }
        String[][] grid = new String[rows][cols];
        // Filling with "" keeps String.join from printing "null" for positions that have no cell.
        for (String[] row : grid) {
            Arrays.fill(row, "");
        }
        for (CellItem cell : cells) {
            // When two cells share a position, the later one's text is kept; a null chunk gives
            // "".
            grid[cell.getRowNo()][cell.getColNo()] = cell.getTextChunk() == null ? "" : cell.getTextChunk().getText().trim();
        }
        return grid;
    }
}
