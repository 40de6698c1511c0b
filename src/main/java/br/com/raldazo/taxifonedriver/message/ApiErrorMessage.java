/*
 * Sends the server the text and kind of error that an external API returned; both go in the body,
 * set through the two-argument constructor.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * Reports to the server an error returned by an external API.
 */
public class ApiErrorMessage extends Message<ApiErrorMessage.Body> {

    public static final String TYPE = "ApiErrorMessage";

    /**
     * Created with the message so that the constructor can fill it; setBody may replace it.
     */
    private Body body = new Body();

    public ApiErrorMessage() {
    }

    public ApiErrorMessage(String error, String type) {
        body.setError(error);
        body.setType(type);
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * Holds only setters; the error and type fields are carried as the body's content.
     */
    public static class Body extends MessageBody {

        private String error;
        private String type;

        public void setError(String error) {
            this.error = error;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
