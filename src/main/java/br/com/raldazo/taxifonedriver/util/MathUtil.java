package br.com.raldazo.taxifonedriver.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding helpers.
 */
public class MathUtil {

    /**
     * Rounds half up to the given number of decimals, working on the decimal text of the value so
     * that 2.675 gives 2.68. NaN and infinities are returned unchanged.
     */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
