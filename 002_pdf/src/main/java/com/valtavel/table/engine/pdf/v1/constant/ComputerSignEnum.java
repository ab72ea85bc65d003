/*
 * Enumerates single-character punctuation and symbol signs, each carrying its literal character as
 * a string.
 */
package com.valtavel.table.engine.pdf.v1.constant;

/**
 * 一些字符标志
 */
public enum ComputerSignEnum {

    /**
     * 空格
     */
    SPACE(" "),
    /**
     * 逗号
     */
    COMMA(","),
    /**
     * 冒号
     */
    COLON(":"),
    /**
     * 分号
     */
    SEMICOLON(";"),
    /**
     * 竖线
     */
    PIPE("|"),
    /**
     * %
     */
    PERCENT_SIGN("%"),
    /**
     * -
     */
    DASH("-"),
    /**
     * 星号
     */
    ASTERISK("*");

    /**
     * Literal text of the sign, exactly one character for every constant shown.
     */
    public final String string;

    ComputerSignEnum(String string) {
        this.string = string;
    }
}
