// Stand-in for the platform's null-safe comparison.
package com.fr.general;

import com.fr.stable.StableUtils;

import java.math.BigDecimal;

public class ComparatorUtils {

    /**
     * Null-safe equals; numbers, and a number with a numeric string, are equal by value.
     */
    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return false;
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof Number || o instanceof String && StableUtils.isNumber((String) o)) {
            try {
                return new BigDecimal(o.toString().trim());
            } catch (NumberFormatException e) {
                // NaN and the infinities have no decimal value
                return null;
            }
        }
        return null;
    }
}
