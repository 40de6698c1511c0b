/*
 * Holds the server's configuration reply. Its body type declares no fields, so the message carries
 * only its header, and a null body is written as an empty object.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * The configuration sent by the server, answering a ConfigRequestMessage.
 */
public class ConfigMessage extends Message<ConfigMessage.ConfigMessageBody> {

    private ConfigMessageBody body;

    public ConfigMessage() {
    }

    @Override
    public ConfigMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(ConfigMessageBody body) {
        this.body = body;
    }

    public static class ConfigMessageBody extends MessageBody {
    }
}
