package br.com.raldazo.taxifonedriver.message;

/**
 * Ends the session: sent by the device when the driver logs out, and by the server to log the driver out.
 */
public class LogoutMessage extends Message<LogoutMessage.LogoutMessageBody> {

    private LogoutMessageBody body = new LogoutMessageBody();

    public LogoutMessage() {
    }

    public LogoutMessage(String reason) {
        body.reason = reason;
    }

    @Override
    public LogoutMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(LogoutMessageBody body) {
        this.body = body;
    }

    public static class LogoutMessageBody extends MessageBody {

        private String reason;
    }
}
