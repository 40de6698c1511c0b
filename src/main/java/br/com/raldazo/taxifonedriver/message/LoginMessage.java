/*
 * Builds the login request. The full constructor fills the credentials, device id and app version
 * into a body created with the message, while the empty constructor leaves every body field null.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * Logs the driver in. The server answers with a LoginResponseMessage.
 */
public class LoginMessage extends Message<LoginMessage.LoginMessageBody> {

    private LoginMessageBody body = new LoginMessageBody();

    public LoginMessage() {
    }

    /**
     * appVersionCode is boxed from an int, so it is always sent. keepConnected is a Boolean and is
     * omitted when null.
     */
    public LoginMessage(String username, String password, Boolean keepConnected, String imei, int appVersionCode) {
        body.username = username;
        body.password = password;
        body.keepConnected = keepConnected;
        body.imei = imei;
        body.appVersionCode = appVersionCode;
    }

    @Override
    public LoginMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(LoginMessageBody body) {
        this.body = body;
    }

    public static class LoginMessageBody extends MessageBody {

        /**
         * The body has no accessors, so its values are set only through the constructor.
         */
        private String username;
        private String password;
        private Boolean keepConnected;
        private String imei;
        private Integer appVersionCode;
    }
}
