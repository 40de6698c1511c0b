package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for the PA list (answered with a PaListMessage).
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class RequestPaListMessage extends Message<MessageBody> {

    private MessageBody body;

    public RequestPaListMessage() {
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
