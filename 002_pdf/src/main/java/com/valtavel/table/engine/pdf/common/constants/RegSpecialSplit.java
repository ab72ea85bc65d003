/*
 * Holds named regular-expression strings that callers match against extracted text; several
 * alternatives end in .* so they match any text beginning with that phrase, and the header pattern
 * repeats some alternatives.
 */
package com.valtavel.table.engine.pdf.common.constants;

public enum RegSpecialSplit {

	SPECIL_HEAD_SLPIT(
			"(付方发生额汇总.*)|(打印完毕.*)|(支/)|(交易日期.*)|(提示:.*)|(Debit Total)|(借方合计)|(序号)|(打印完.*)|(Serial.*)|(查询.*)|(账号)|(打印日期.*)|(凭证类型.*)|(打印渠道.*)|(记账日.*)|(发生额)|(借方合计)|(本交易流水.*)|(对账单中.*)|(.*序号.*)|(该交易明细.*)|(交易时间.*)|(打印渠道.*)|(本次查询时间.*)|(账号)|(本页支出.*)|(生成时间.*)|(.*打印时间.*)|(.*收入总额.*)|(交易日期)|(.*说明.*)|(.*提示.*)|(.*[^对方]账号.*)|(统计日期.*)|(.*流水号.*)|(记账日)|(日期.*)|(第[0-9]{1,3}页.*)"),

	SPECIL_ColumnName("(附注)|(凭证)|(凭证号)"),

	SPECIAL_COL_NOT_CLEAR("(凭证号码/业务编号/用途/摘要)|(机构/柜员/流水)"),

	LiuSHui_Head("(交易单号)|(提示:.*)|(.*序号.*)|(.*交易日期.*)|(.*发生额.*)|(.*摘要.*)"),
	// 特定格式：保留两位小数的数字
	BAOLIU2("[0-9\\,]*\\.[0-9]{2,2}");

	/**
	 * Raw pattern text rather than a compiled Pattern, so each caller compiles or matches it
	 * itself.
	 */
	public final String value;

	RegSpecialSplit(String value) {
		this.value = value;
	}

}
