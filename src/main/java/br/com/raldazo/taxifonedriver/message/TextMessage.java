/*
 * Incoming message whose body offers only a getter for the text.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * A text sent by the base to the driver.
 */
public class TextMessage extends Message<TextMessage.TextMessageBody> {

    /**
     * Null until setBody is called, so callers of getBody must expect null.
     */
    private TextMessageBody body;

    public TextMessage() {
    }

    @Override
    public TextMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(TextMessageBody body) {
        this.body = body;
    }

    public static class TextMessageBody extends MessageBody {

        private String text;

        public String getText() {
            return text;
        }
    }
}
