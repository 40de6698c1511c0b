package br.com.raldazo.taxifonedriver.util;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;

/**
 * General helpers.
 */
public class LangUtil {

    /**
     * The value when it is not null, else orElse.
     */
    public static <T> T valueOrElse(T value, T orElse) {
        return value != null ? value : orElse;
    }

    /**
     * The value when it is not null, else the text of the string resource orElseResId (used for
     * labels whose default is a resource).
     */
    public static String valueOrElse(String value, int orElseResId) {
        return value != null ? value : TaxifoneDriverApplication.getContext().getString(orElseResId);
    }

    /**
     * A one-line description of an error for the user: the simple class name and the message,
     * e.g. "SocketTimeoutException: connect timed out". Null gives "".
     */
    public static String createThrowableSummary(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        if (StringUtil.isNullOrEmpty(message) && throwable.getCause() != null) {
            message = throwable.getCause().getMessage();
        }
        String name = throwable.getClass().getSimpleName();
        return StringUtil.isNullOrEmpty(message) ? name : name + ": " + message;
    }
}
