package br.com.raldazo.taxifonedriver.message;

import br.com.raldazo.taxifonedriver.entity.CreditCardValues;

/**
 * A payment. Sent by the device (Pix or a credit card) and answered by the server with the result,
 * a Pix key or a payment link.
 */
public class PaymentMessage extends Message<PaymentMessage.Body> {

    private Body body = new Body();

    public PaymentMessage() {
    }

    public PaymentMessage(Long transactionId, String option, CreditCardValues card) {
        body.transactionId = transactionId;
        body.option = option;
        body.ccNumber = card.getNumber();
        body.ccBrand = card.getNetwork();
        body.ccExpiration = card.getExpiration();
        body.ccCode = card.getCvv();
        body.ccHolder = card.getHolder();
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }

    public static class Body extends MessageBody {

        public Long transactionId;
        public String option;
        public boolean pix;
        public String ccNumber;
        public String ccBrand;
        public String ccExpiration;
        public String ccCode;
        public String ccHolder;
        public boolean success;
        public String message;
        public String pixKey;
        public String paymentUrl;
    }
}
