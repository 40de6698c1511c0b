/*
 * Outgoing message whose body holds one log text; the String constructor fills it and the
 * no-argument constructor leaves it null.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * Sends a log line of the taximeter to the server.
 */
public class TaximeterLogMessage extends Message<TaximeterLogMessage.Body> {

    public static final String TYPE = "TaximeterLogMessage";

    /**
     * Created eagerly so the log constructor can write straight into it.
     */
    private Body body = new Body();

    public TaximeterLogMessage() {
    }

    public TaximeterLogMessage(String log) {
        body.log = log;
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

        private String log;
    }
}
