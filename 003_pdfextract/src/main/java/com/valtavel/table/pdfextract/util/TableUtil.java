/*
 * Turns a detector's raw integer boxes, given at a rendering scale, into tabula Rectangles.
 */
package com.valtavel.table.pdfextract.util;

import com.valtavel.table.engine.pdf.common.detection.TableDetectModel;
import com.valtavel.table.engine.pdf.v1.util.RectangleUtil;

import java.util.ArrayList;
import java.util.List;

import technology.tabula.Rectangle;

/**
 * 表格帮助类
 */
public final class TableUtil {

    /**
     * @return 带规范化后的表格为有线表和无线表两种
     */
    public static List<Rectangle> getRectangles(int scale, TableDetectModel tableDetectModel) {
        // Bordered boxes are added first and borderless ones after, both normalized with the same
        // scale the page was detected at.
        List<int[]> boarded = tableDetectModel.getBoarded();
        List<Rectangle> tmpList = RectangleUtil.normalize(boarded, scale);
        List<Rectangle> rectangles = new ArrayList<>(tmpList);
        List<int[]> boardLess = tableDetectModel.getBoardLess();
        tmpList = RectangleUtil.normalize(boardLess, scale);
        rectangles.addAll(tmpList);
        return rectangles;
    }

    /**
     * Throwing here also blocks instantiation by reflection, not just by the compiler.
     */
    private TableUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
