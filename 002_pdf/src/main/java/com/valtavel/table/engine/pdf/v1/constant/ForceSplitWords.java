/*
 * Takes its list from ForceCompletionWords.dataUnitSpec at class initialization, so both names
 * share one list.
 */
package com.valtavel.table.engine.pdf.v1.constant;

import java.util.List;

/**
 * 强制分割单元关键词集合
 */
public class ForceSplitWords {

    public static List<String> dataUnits = ForceCompletionWords.dataUnitSpec;

}
