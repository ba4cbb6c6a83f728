// Stand-in for the platform's number parser.
package com.fr.general.doubleparse;

public class NumberParser {

    public static final NumberParser EMPTY = new NumberParser(0);

    private final double value;

    private NumberParser(double value) {
        this.value = value;
    }

    /**
     * The parsed number, or EMPTY when the text is no number.
     */
    public static NumberParser readJavaFormatString(String s) {
        try {
            return new NumberParser(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    public double doubleValue() {
        return value;
    }
}
