package br.com.raldazo.taxifonedriver.service;

/**
 * The middleware's answer to a posted message: {"success": true} or {"success": false,
 * "errorMessage": "..."}. Also used for a message that could not be posted.
 */
public class RemoteServiceResponse {

    private boolean success;
    private String errorMessage;

    public RemoteServiceResponse() {
    }

    public RemoteServiceResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
