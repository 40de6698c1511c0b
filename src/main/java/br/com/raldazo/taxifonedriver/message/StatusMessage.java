package br.com.raldazo.taxifonedriver.message;

/**
 * A driver status. Sent by the device when the driver changes it, and by the server to set it
 * (with the job's qru when the status is EM CORRIDA).
 */
public class StatusMessage extends Message<StatusMessage.StatusMessageBody> {

    private StatusMessageBody body = new StatusMessageBody();

    public StatusMessage() {
    }

    public StatusMessage(String status) {
        body.status = status;
    }

    @Override
    public StatusMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(StatusMessageBody body) {
        this.body = body;
    }

    public static class StatusMessageBody extends MessageBody {

        private String status;
        private String qru;

        public String getStatus() {
            return status;
        }

        public String getQru() {
            return qru;
        }
    }
}
