package br.com.raldazo.taxifonedriver.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A card the driver keeps on the device to pay the company, shown by its alias. Two values are
 * the same card when number and expiration match.
 */
public class CreditCardValues implements Serializable {

    private String alias;
    private String number;
    private String network;
    private String expiration;
    private String cvv;
    private String holder;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreditCardValues)) {
            return false;
        }
        CreditCardValues that = (CreditCardValues) o;
        return Objects.equals(number, that.number) && Objects.equals(expiration, that.expiration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, expiration);
    }
}
