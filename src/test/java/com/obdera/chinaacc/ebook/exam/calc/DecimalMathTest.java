/*
 * Checks DecimalMath's string-in, string-out arithmetic. The scale given to divide only matters
 * when the quotient does not end: 1/4 is "0.25" even at scale 0, while 2/3 at scale 2 rounds half
 * up to "0.67". Division by zero throws, but sqrt reports bad input as the string "error" instead
 * of throwing.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exam calculator's arithmetic: exact division first, rounding only when it doesn't end; square roots. */
public class DecimalMathTest {

    @Test
    public void divideIsExactWhenItEndsAndRoundsHalfUpWhenNot() {
        assertEquals("0.25", DecimalMath.divide("1", "4", 0));
        assertEquals("0.67", DecimalMath.divide("2", "3", 2));
    }

    @Test(expected = ArithmeticException.class)
    public void divideByZeroThrows() {
        DecimalMath.divide("1", "0", 2);
    }

    @Test
    public void sqrtFormatsFiveDecimalsAndRefusesNegatives() {
        assertEquals("1.41421", DecimalMath.sqrt("2", 5));
        // A negative radicand and a non-numeric one both give the same "error" result, so callers
        // cannot tell these two cases apart.
        assertEquals("error", DecimalMath.sqrt("-4", 5));
        assertEquals("error", DecimalMath.sqrt("x", 5));
    }
}
