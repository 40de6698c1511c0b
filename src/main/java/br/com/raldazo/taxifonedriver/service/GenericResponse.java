package br.com.raldazo.taxifonedriver.service;

/**
 * Answer of the company's Taxifone service: {"statusSuccess":true,"msg":"..."} or
 * {"statusSuccess":false,"error":"..."}. Parsed with Gson.
 */
public class GenericResponse {

    private boolean statusSuccess;
    private String msg;
    private String error;

    public boolean isStatusSuccess() {
        return statusSuccess;
    }

    public String getMsg() {
        return msg;
    }

    public String getError() {
        return error;
    }
}
