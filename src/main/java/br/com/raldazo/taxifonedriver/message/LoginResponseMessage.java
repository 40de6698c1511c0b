package br.com.raldazo.taxifonedriver.message;

/**
 * The server's answer to a LoginMessage. An empty responseError means the login was accepted;
 * otherwise it holds the reason of the refusal, shown to the driver.
 */
public class LoginResponseMessage extends Message<LoginResponseMessage.LoginResponseMessageBody> {

    private LoginResponseMessageBody body;

    public LoginResponseMessage() {
    }

    @Override
    public LoginResponseMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(LoginResponseMessageBody body) {
        this.body = body;
    }

    public static class LoginResponseMessageBody extends MessageBody {

        private String responseError;

        public String getResponseError() {
            return responseError;
        }
    }
}
