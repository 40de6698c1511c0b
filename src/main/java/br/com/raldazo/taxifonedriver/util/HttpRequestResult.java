package br.com.raldazo.taxifonedriver.util;

/**
 * Outcome of one HTTP request made with HttpRequest.
 */
public class HttpRequestResult {

    private final int statusCode;
    private final String body;
    private final String errorMessage;

    public HttpRequestResult(int statusCode, String body, String errorMessage) {
        this.statusCode = statusCode;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    /**
     * True for an HTTP 2xx answer.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * The HTTP status, or -1 when no answer came (connection or I/O error).
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The answer's body as text (also for an error status when the server sent one); null when no
     * answer came.
     */
    public String getBody() {
        return body;
    }

    /**
     * Null on success; "HTTP <status>" or the error's description otherwise.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "HttpRequestResult{statusCode=" + statusCode + ", errorMessage=" + errorMessage + "}";
    }
}
