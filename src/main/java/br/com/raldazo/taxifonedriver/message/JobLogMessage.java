package br.com.raldazo.taxifonedriver.message;

/**
 * Sends a log line about the current job to the server.
 */
public class JobLogMessage extends Message<JobLogMessage.Body> {

    private Body body = new Body();

    public JobLogMessage() {
    }

    public JobLogMessage(String log) {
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
