package br.com.raldazo.taxifonedriver.message;

/**
 * Sent by the server to end the driver's session.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class LogoffMessage extends Message<MessageBody> {

    private MessageBody body;

    public LogoffMessage() {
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
