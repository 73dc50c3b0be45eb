// Stand-in for the platform's library: checks on double values. A value is bad when it is NaN,
// infinite, or the platform's bad-number marker -99999.0 (the value DataLinkController writes for
// a number it cannot read).
package com.norsavia.utils;

public class DoubleMath {

    public static final double BAD_VALUE = -99999.0;

    public static boolean IsBad(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) || value == BAD_VALUE;
    }
}
