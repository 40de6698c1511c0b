package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for the buffered locations of the device.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class LocationBufferMessage extends Message<MessageBody> {

    private MessageBody body;

    public LocationBufferMessage() {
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
