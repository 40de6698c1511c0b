package br.com.raldazo.taxifonedriver.message;

/**
 * The driver's answer to a TextMessage. The header's messageOriginId is the id of that message.
 */
public class TextResponseMessage extends Message<TextResponseMessage.Body> {

    private Body body = new Body();

    public TextResponseMessage() {
    }

    public TextResponseMessage(String response, String reason) {
        body.response = response;
        body.reason = reason;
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

        private String response;
        private String reason;
    }
}
