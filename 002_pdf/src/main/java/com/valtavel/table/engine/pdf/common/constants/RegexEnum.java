/*
 * Holds regular-expression strings for amounts, negatives in brackets, percentages, basis points,
 * dates, heading markers and numbers, each exposed as plain text through the value field for
 * callers to compile.
 */
package com.valtavel.table.engine.pdf.common.constants;

/**
 * 特殊字符通配
 */
public enum RegexEnum {

	/** 金额格式：千分位或精确到分 **/
	THOUSANDTH_PERCENTILE_AMOUNT_REGEX_STRICT("^[1-9]\\d{0,3}(,\\d{3})*((\\.\\d{0,2})|(,\\d{3}))?$"),

	/** 金额格式：千分位 **/
	THOUSANDTH_PERCENTILE_AMOUNT_REGEX("([\\(（]?[1-9]\\d{0,3}(,\\d{3})*(,\\d{3})*[）\\)]?)"),

	/** 金额格式：精确到分 **/
	NORMAL_AMOUNT_REGEX("^[1-9]\\d*((\\.\\d{0,2})|(\\d))?$"),

	/** 负数：（数字） **/
	PDF_NEGATIVE_NUMBER_REGEX("([(（])([\\d,.]*)([)）])"),

	/** 百分比 数字+百分号(optional) **/
	PERCENT_NUMBER_REGEX("(\\d+([.]\\d{0,2})?%?)"),

	/** 情况： 无效值 **/
	NONE_VALUE_REGEX("-"),

	/** 括号：（ *** ） **/
	BRACKETS_REGEX("(\\([^\\)]*.*\\))"),

	/** 括号：（ *** ）BPS **/
	BRACKETS_REGEX_WITH_UNIT("(\\([^\\(\\)]*\\)([ ]*Bp[s]?)?)"),

	/**
	 * Matches optional digits, optional spaces, then Bp or Bps, as in 25 Bps.
	 */
	BPS_REGEX("([\\d]*[ ]*Bp[s]?)"),

	/** A空格B **/
	A_SPACE_B("(\\S*)(\\s*)(\\S*)"),

	/** 包括年月日的字符串 **/
	YEAR_MONTH_DAY_CN("[年月日度/-]+"), NOT_YEAR_MONTH_DAY_CN("[^年月日度/-]"),

	/** 例如：2018年度 **/
	YEAR_M("\\d{4}年度?"),

	/**
	 * TITLE matches one to five heading-marker characters such as 一、 or 1. or (a); TITLE_START
	 * needs such a marker, then at least two characters, and a last character outside 年月日度.
	 */
	TITLE("[\\.、一二三四五六七八九十\\d\\(\\)a-z]{1,5}"), TITLE_START("\\(?[\\.、一二三四五六七八九十\\da-z]{1,5}\\)?.{2,}[^年月日度]"),

	/** 时间通配符：2018年12月12日 **/
	NORMAL_DATE("\\d{4}[年\\/]\\d{1,2}[月\\/]\\d{1,2}[日\\/]"), CHINESE_FIND("[一-龥]"),

	SPECIAL_WORD("(合计)|(项目)|(总计)"),

	/**
	 * The trailing [^,.] needs exactly one more character that is neither comma nor period, so an
	 * empty string cannot match in full.
	 */
	All_NUMBER("[\\+\\-]{0,1}[0-9\\.\\,]*[\\%]?[^,.]");

	public final String value;

	RegexEnum(String value) {
		this.value = value;
	}
	
}
