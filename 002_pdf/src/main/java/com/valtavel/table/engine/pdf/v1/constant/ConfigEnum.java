/*
 * Enumerates named float thresholds, each read through the public threshold field. Some values are
 * fractions (SPLIT_THRESHOLD, CORNER_HEIGHT_SIZE) and others absolute amounts such as column or
 * row counts, so each must be read in its own unit.
 */
package com.valtavel.table.engine.pdf.v1.constant;

/**
 * 各种配置阈值
 */
public enum ConfigEnum {

    /**
     * 分割单元中部位置匹配阈值
     */
    SPLIT_THRESHOLD(0.4166f),
    /**
     * 分割线、分割点对齐位置匹配阈值
     */
    ALIGNMENT_THRESHOLD(4f),
    /**
     * 分割线判断单元底带位置匹配阈值
     */
    LINE_BOTTOM_THRESHOLD(2f),
    /**
     * 矩阵底部位置匹配阈值
     */
    BOTTOM_OFFSET(2f),
    /**
     * 多余合并单元格列数
     */
    COMPLETION_COLS_THRESHOLD(2f),
    /**
     * 规则最小线尺寸限制（规则线将会划分为框架线和内部线）
     */
    RULE_ABOVE_LINE_SIZE_LIMIT(4f),
    /**
     * 角元素高度占比值
     */
    CORNER_HEIGHT_SIZE(0.574F),
    /**
     * 有效表格矩阵最小行数（行方向）
     */
    VALID_TABLE_HEIGHT(15F);

    /**
     * Stored as float even for count-like entries such as VALID_TABLE_HEIGHT, so an int count
     * compared with it is widened to float.
     */
    public final float threshold;

    ConfigEnum(float threshold) {
        this.threshold = threshold;
    }

}
