package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for the configuration (answered with a ConfigMessage).
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class ConfigRequestMessage extends Message<MessageBody> {

    private MessageBody body;

    public ConfigRequestMessage() {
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
