package br.com.raldazo.taxifonedriver.message;

import java.util.List;

/**
 * Asks the server for the payment options of the driver's account (sent with the screen's type as
 * qruCode and, when the server asked for it, the current km). The server answers with the same type.
 */
public class PaymentOptionsMessage extends Message<PaymentOptionsMessage.Body> {

    private Body body = new Body();

    public PaymentOptionsMessage() {
    }

    public PaymentOptionsMessage(String qruCode) {
        body.qruCode = qruCode;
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

        public String qruCode;
        public Integer currentKm;
        public Boolean showPix;
        public Long transactionId;
        public Boolean askKm;
        public String html;
        public List<String> options;
        public Integer lastKm;
    }
}
