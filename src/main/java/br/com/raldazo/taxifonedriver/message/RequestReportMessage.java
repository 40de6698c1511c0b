package br.com.raldazo.taxifonedriver.message;

/**
 * Asks the server for a report of the given type (answered with a ReportMessage).
 */
public class RequestReportMessage extends Message<RequestReportMessage.Body> {

    private Body body = new Body();

    public RequestReportMessage() {
    }

    public RequestReportMessage(String reportType) {
        body.reportType = reportType;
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

        private String reportType;
    }
}
