/*
 * Incoming message whose body has only getters for the report type and the report text, with no
 * setter or filling constructor.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * A report sent by the server, answering a RequestReportMessage.
 */
public class ReportMessage extends Message<ReportMessage.ReportMessageBody> {

    public static final String TYPE = "ReportMessage";

    /**
     * Starts null, unlike the outgoing messages, so getBody returns null until setBody is called
     * and callers must expect that.
     */
    private ReportMessageBody body;

    public ReportMessage() {
    }

    @Override
    public ReportMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(ReportMessageBody body) {
        this.body = body;
    }

    public static class ReportMessageBody extends MessageBody {

        private String reportType;
        private String report;

        public String getReportType() {
            return reportType;
        }

        public String getReport() {
            return report;
        }
    }
}
