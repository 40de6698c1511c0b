package br.com.raldazo.taxifonedriver.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Small String helpers used across the app.
 */
public class StringUtil {

    private static final String TAG = "StringUtil";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * The value when it is not null (an empty value is kept), else orElse.
     */
    public static String valueOrElse(String value, String orElse) {
        return value != null ? value : orElse;
    }

    /**
     * The value when it is neither null nor empty, else orElse.
     */
    public static String notEmptyOrElse(String value, String orElse) {
        return isNullOrEmpty(value) ? orElse : value;
    }

    /**
     * Decodes a URL-encoded UTF-8 text. Null gives null; a malformed text is returned as it is.
     */
    public static String urlDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.w(TAG, "urlDecode: " + e.getMessage());
            return value;
        }
    }

    /**
     * URL-encodes a text as UTF-8 (spaces become '+'). Null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
