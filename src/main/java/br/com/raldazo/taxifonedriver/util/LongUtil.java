package br.com.raldazo.taxifonedriver.util;

/**
 * Number conversion helpers for whole numbers.
 */
public class LongUtil {

    /**
     * Parses a whole number (surrounding blanks ignored). Null, empty or not a number gives orElse.
     */
    public static Long toLong(String value, Long orElse) {
        if (value == null || value.trim().isEmpty()) {
            return orElse;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return orElse;
        }
    }
}
