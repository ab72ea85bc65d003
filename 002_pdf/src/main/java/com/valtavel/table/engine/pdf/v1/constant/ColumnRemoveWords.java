/*
 * Holds the fixed, immutable keyword list naming columns to be removed.
 */
package com.valtavel.table.engine.pdf.v1.constant;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * 需要移除的列关键词集合
 */
public class ColumnRemoveWords {

    public static List<String> words = ImmutableList.of("注释");


}
