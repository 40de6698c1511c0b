package br.com.raldazo.taxifonedriver.valueobject;

/**
 * A ride price together with the card it was charged to. Job keeps a list of these, as JSON, in
 * its signedPriceCreditCards column.
 */
public class PriceCreditCard {

    private Double price;
    private CreditCard creditCard;

    public PriceCreditCard(Double price, CreditCard creditCard) {
        this.price = price;
        this.creditCard = creditCard;
    }

    public Double getPrice() {
        return price;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }
}
