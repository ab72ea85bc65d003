/*
 * Rounds a float half-up to a given number of decimals, two by default, so 3.14159 becomes 3.14.
 */
package com.valtavel.table.base.util;

public class NumberUtil {
    public static float toFixed(float number) {
        return toFixed(number, 2);
    }

    public static float toFixed(float number, int bits) {
        double pow = Math.pow(10, bits);
        return (float) ((Math.round(number * pow)) / pow);
    }
}
