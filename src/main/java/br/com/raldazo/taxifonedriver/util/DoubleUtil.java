package br.com.raldazo.taxifonedriver.util;

/**
 * Number conversion helpers.
 */
public class DoubleUtil {

    /**
     * Converts a value to Double: a Number gives its double value; anything else is read from its
     * text (trimmed, a decimal comma is accepted as a point). Null, an empty text or a text that is
     * not a number gives orElse.
     */
    public static Double toDouble(Object value, Double orElse) {
        if (value == null) {
            return orElse;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return orElse;
        }
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return orElse;
        }
    }
}
