/*
 * Arithmetic on decimal strings: each operation parses its operands with BigDecimal and returns
 * the result as a string. divide tries an exact quotient first and rounds to the given scale only
 * when the exact one is impossible. sqrt works in double and passes the root to formatDecimal to
 * cut it to the requested digits.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 四则运算
 *
 */
public class DecimalMath {

    /**
     * 高精度加法
     */
    public static String add(final String num1, final String num2) {
        return String.valueOf(new BigDecimal(num1).add(new BigDecimal(num2)));
    }

    /**
     * 高精度减法
     */
    public static String subtract(final String num1, final String num2) {
        return String.valueOf(new BigDecimal(num1).subtract(new BigDecimal(num2)));
    }

    /**
     * 高精度乘法
     */
    public static String multiply(final String num1, final String num2) {
        // Results use BigDecimal.toString, which can give exponent form: multiply("0.0001",
        // "0.001") gives "1E-7".
        return String.valueOf(new BigDecimal(num1).multiply(new BigDecimal(num2)));
    }

    /**
     * 除法精度计算
     *
     * @param scale 除不尽时小数点后保留的位数
     */
    public static String divide(final String num1, final String num2, final int scale) {
        // The scale is checked before any operand is parsed, so a negative scale fails even when
        // the operands are invalid.
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        String result = null;
        BigDecimal big1 = new BigDecimal(num1);
        BigDecimal big2 = new BigDecimal(num2);
        try {
            // BigDecimal.divide without a scale throws ArithmeticException when the quotient does
            // not terminate. For divide("1", "3", 2) that happens, and the fallback gives "0.33".
            // For divide("1", "4", 2) the exact "0.25" is returned and the scale is ignored. A
            // zero divisor also throws from the fallback, and that exception leaves the method.
            result = String.valueOf(big1.divide(big2));
        } catch (Exception e) {
            result = String.valueOf(big1.divide(big2, scale, BigDecimal.ROUND_HALF_UP));
        }
        return result;
    }

    /**
     * 开平方根,负数返回"error"
     */
    public static String sqrt(final String num1, final int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        String result = "error";
        double powerResult = 0;
        try {
            // A null or unparsable input throws here and is caught below, so it yields "error"
            // just as a negative number does.
            double num = Double.valueOf(num1);
            if (num < 0) {
                return "error";
            } else {
                powerResult = Math.sqrt(num);
            }
        } catch (Exception e) {
            return result;
        }
        result = formatDecimal(powerResult, scale);
        return result;
    }

    public static String formatDecimal(final double a, final int b) {
        // 将数字转换成String类型
        String strA = Double.toString(a);
        // 小数点及其后的字符数
        int decimalLen = strA.length() - strA.indexOf(".");
        if (decimalLen >= b) {
            StringBuffer strc = new StringBuffer();
            for (int i = 0; i < b; i++) {
                strc.append("0");
            }
            String str = "0." + strc.toString();
            DecimalFormat df = new DecimalFormat(str);
            strA = df.format(a);
        }
        return strA;
    }

}
