/*
 * Lombok @Data settings bean for table extraction; unset flags default to false and ints to zero,
 * and only the line separator getter is hand-written to supply a fallback.
 */
package com.valtavel.table.engine.pdf.common.model;

import lombok.Data;

/**
 * 表格提取配置
 */
@Data
public class ExtractConfig {


    private boolean positionToMax;
    private boolean splitByExtraChunk;
    private boolean forceSplit;
    private boolean liushui;
    private boolean jijinduizhangdan;
    private boolean usePdfTextSequence;
    /**
     * Compared against the ExtractMethod constants; the default of zero matches neither of them.
     */
    private int extractMethod;
    private boolean useLineSeparator;
    private String lineSeparator;
    /**
     * 图片OCR url：非必传字段
     */
    private String generalOcrUrl;

    /**
     * 是否合并跨页表格：非必传，默认false
     */
    private boolean mergeTables;
    /**
     * 是否补全页眉页脚：非必传，默认false
     */
    private boolean completeHeaderAndFooter;

    /**
     * 换行符
     */
    public String getLineSeparator() {
        // Null, the value when never set, falls back to CRLF; any other value is returned
        // unchanged.
        if (null == lineSeparator) {
            return "\r\n";
        } else {
            return lineSeparator;
        }
    }

    /**
     * 提取方式
     */
    public static final class ExtractMethod {
        public static final int ALL_STREAM = 1;
        public static final int ALL_AUTO = 2;

        /**
         * Throwing here stops instantiation of this constant holder, even by reflection.
         */
        private ExtractMethod() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }
}
