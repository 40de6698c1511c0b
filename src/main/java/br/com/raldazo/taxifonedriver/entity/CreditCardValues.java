package br.com.raldazo.taxifonedriver.entity;

import java.util.Objects;

import br.com.raldazo.taxifonedriver.valueobject.CreditCard;

/**
 * A card the driver keeps on the device to pay the company, shown by its alias. Two values are
 * the same card when number and expiration match. Serializable through CreditCard.
 */
public class CreditCardValues extends CreditCard {

    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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
        return Objects.equals(getNumber(), that.getNumber()) && Objects.equals(getExpiration(), that.getExpiration());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getNumber(), getExpiration());
    }
}
