package com.valtavel.table.pdfextract.service;

import com.valtavel.table.pdfextract.model.DetectModel;
import com.valtavel.table.pdfextract.model.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * Both methods page through the extractor held by the given DetectModel; detectTable can be
 * limited to the model's page list.
 */
public interface TbTableDetectService {

    /**
     * 收集pdf中每一页的页面信息
     *
     * @param detectModel         　待检测的detectModel
     * @return 每一页的页面信息
     */
    List<PageInfo> detectTableByLiuSHui(DetectModel detectModel);

    /**
     * 检测pdf中的表格位置
     *
     * @param detectModel        待检测的detectModel
     * @param detectServer       模型检测服务
     * @return 检测结果 是个map page -> boxes
     */
    Map<Integer, List<double[]>> detectTable(DetectModel detectModel,String detectServer);
}
