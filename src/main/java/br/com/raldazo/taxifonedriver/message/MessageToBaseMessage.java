package br.com.raldazo.taxifonedriver.message;

/**
 * A text from the driver to the base (dispatch office): the chosen message and the typed text.
 */
public class MessageToBaseMessage extends Message<MessageToBaseMessage.Body> {

    private Body body = new Body();

    public MessageToBaseMessage() {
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

        private String messageToBase;
        private String userMessage;

        public void setMessageToBase(String messageToBase) {
            this.messageToBase = messageToBase;
        }

        public void setUserMessage(String userMessage) {
            this.userMessage = userMessage;
        }
    }
}
