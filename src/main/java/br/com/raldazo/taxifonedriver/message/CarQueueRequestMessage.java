package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for the car queues of the PAs (answered with a CarQueueMessage).
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class CarQueueRequestMessage extends Message<MessageBody> {

    public static final String TYPE = "CarQueueRequestMessage";

    private MessageBody body;

    public CarQueueRequestMessage() {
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
