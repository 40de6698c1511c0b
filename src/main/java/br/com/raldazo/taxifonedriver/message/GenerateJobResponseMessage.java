/*
 * Carries the server's reply to a job request. Its body declares no fields, so only the header
 * holds data.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * The server's answer to a GenerateJobMessage.
 */
public class GenerateJobResponseMessage extends Message<GenerateJobResponseMessage.Body> {

    /**
     * Static, so Gson leaves it out of the JSON. Its value equals the class's simple name.
     */
    public static final String TYPE = "GenerateJobResponseMessage";

    private Body body;

    public GenerateJobResponseMessage() {
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }

    public static class Body extends MessageBody {
    }
}
