package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for a job.
 * It carries only a header; its body stays null and is sent as an empty object.
 */
public class RequestJobMessage extends Message<MessageBody> {

    private MessageBody body;

    public RequestJobMessage() {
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
