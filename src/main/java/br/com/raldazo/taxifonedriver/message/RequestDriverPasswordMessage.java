package br.com.raldazo.taxifonedriver.message;

/**
 * Sent by the server to ask the driver for the password again.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class RequestDriverPasswordMessage extends Message<MessageBody> {

    private MessageBody body;

    public RequestDriverPasswordMessage() {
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
