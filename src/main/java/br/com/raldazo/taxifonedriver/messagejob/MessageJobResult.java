package br.com.raldazo.taxifonedriver.messagejob;

/**
 * Outcome of a MessageJob: the answer arrived and reports success, the message could not be sent
 * (request fail), or the answer arrived and reports a failure (response fail).
 */
public class MessageJobResult<R> {

    private final boolean success;
    private final boolean requestFail;
    private final boolean responseFail;
    private final R responseMessage;

    private MessageJobResult(boolean success, boolean requestFail, boolean responseFail, R responseMessage) {
        this.success = success;
        this.requestFail = requestFail;
        this.responseFail = responseFail;
        this.responseMessage = responseMessage;
    }

    public static <R> MessageJobResult<R> success(R responseMessage) {
        return new MessageJobResult<>(true, false, false, responseMessage);
    }

    public static <R> MessageJobResult<R> responseFail(R responseMessage) {
        return new MessageJobResult<>(false, false, true, responseMessage);
    }

    public static <R> MessageJobResult<R> requestFail() {
        return new MessageJobResult<>(false, true, false, null);
    }

    public boolean isSucess() {
        return success;
    }

    public boolean isRequestFail() {
        return requestFail;
    }

    public boolean isResponseFail() {
        return responseFail;
    }

    /**
     * The answer; null when the request failed.
     */
    public R getResponseMessage() {
        return responseMessage;
    }
}
