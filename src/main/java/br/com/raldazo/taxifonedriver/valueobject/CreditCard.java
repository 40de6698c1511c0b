/*
 * Plain serializable holder of five text fields, set and read through accessors; nothing is
 * checked or formatted, so each field stays null until its setter runs and keeps whatever text it
 * is given.
 */
package br.com.raldazo.taxifonedriver.valueobject;

import java.io.Serializable;

/**
 * Card data typed by the driver to charge a ride. The expiration is text in the form "MM/yy".
 */
public class CreditCard implements Serializable {

    private String number;
    private String network;
    /**
     * Stored as given; the MM/yy form is not enforced here.
     */
    private String expiration;
    private String cvv;
    private String holder;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }
}
