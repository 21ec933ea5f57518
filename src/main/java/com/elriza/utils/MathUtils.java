/*
 * Converts each double to BigDecimal through its shortest decimal string, computes exactly, and
 * rounds back to double once.
 */
package com.elriza.utils;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic on doubles, so that for example 100 * 0.29 gives 29.0 and not
 * 28.999999999999996.
 */
public class MathUtils {

    public static double multiply(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    public static double subtract(double v1, double v2) {
        // For example, 1.0 - 0.9 gives 0.1 here, while plain double subtraction gives
        // 0.09999999999999998.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }
}
