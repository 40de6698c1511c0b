package br.com.raldazo.taxifonedriver.message;

/**
 * Confirms that a message was received: the header's messageOriginId is the id of the received message.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class AcknowledgeMessage extends Message<MessageBody> {

    private MessageBody body;

    public AcknowledgeMessage() {
    }

    @Override
    public MessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(MessageBody body) {
        this.body = body;
    }
}
