/*
 * Holds the immutable list of data-unit caption strings that mark a row or unit for forced column
 * completion; ForceSplitWords exposes this same list.
 */
package com.valtavel.table.engine.pdf.v1.constant;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * 强制列补齐行（单元）关键词集合
 */
public class ForceCompletionWords {

    /**
     * Entries mix half-width and full-width punctuation, for example both ':' and '：', so each
     * variant is its own string; an entry added here also shows up in ForceSplitWords.dataUnits.
     */
    public static List<String> dataUnitSpec = ImmutableList.of(
            "单位:百万元人民币(百分比除外)",
            "人民币百万元,百分比除外",
            "单位:百万元人民币",
            "人民币百万元",
            "单位:股",
            "单位:千元币种:人民币",
            "(单位:百万元)",
            "（货币单位：人民币百万元）",
            "单位:千元",
            "单位:元",
            "单位:人民币千元",
            "(人民币百万元)",
            "(除另有标明外,人民币百万元)",
            "单位:人民币百万元",
            "(金额单位：人民币千元)",
            "币种:本外币合计",
            "(除另有标明外,所有金额均以人民币百万元列示)",
            "(除另有注明外,金额单位均为人民币百万元)",
            "(除特别注明外,金额单位均为人民币百万元)",
            "人民币元",
            "单位:人民币元",
            "人民币百元",
            "单位:人民币百元",
            "人民币万元",
            "单位:人民币万元",
            "单位:人民币百万元,百分比除外"
    );

}
