package com.valtavel.table.engine.pdf.common.detection;

import com.valtavel.table.engine.pdf.v1.detection.HexNurminenDetectionAlgorithm;

import java.util.List;
import java.util.Map;

import technology.tabula.ObjectExtractor;

/**
 * @description 表格识别基类
 */
public interface Detector {

    /**
     * Shared instances held as interface constants, so every implementation uses the same detector
     * objects.
     */
    HexNurminenDetectionAlgorithm NDA = new HexNurminenDetectionAlgorithm();

    HexNurminenDetectionAlgorithmWithoutStream NDA_LATTICE= new HexNurminenDetectionAlgorithmWithoutStream();

    /**
     * 表格检测
     *
     * @param objectExtractor pdf解析
     * @return 表格区域
     */
    Map<Integer, List<double[]>> detect(ObjectExtractor objectExtractor);

    /**
     * 表格检测
     *
     * @param pdfPath pdf路径
     * @return 表格区域
     */
    Map<Integer, List<double[]>> detect(String pdfPath);

    /**
     * 表格检测
     *
     * @param tableAreas 检测结果
     * @param pdfPath    pdf路径
     */
    void detect(Map<Integer, List<double[]>> tableAreas, String pdfPath);

    /**
     * 表格检测
     *
     * @param tableAreas      检测结果
     * @param objectExtractor pdf解析
     */
    void detect(Map<Integer, List<double[]>> tableAreas, ObjectExtractor objectExtractor);

}
