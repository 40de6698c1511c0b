package br.com.raldazo.taxifonedriver.message;

/**
 * Tests the delivery of messages from the server to the device and back.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class DownstreamTestMessage extends Message<MessageBody> {

    private MessageBody body;

    public DownstreamTestMessage() {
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
