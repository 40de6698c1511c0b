package br.com.raldazo.taxifonedriver.message;

/**
 * Registers the device's push token, so that the server can send messages to this device.
 */
public class RegistryMobileMessage extends Message<RegistryMobileMessage.Body> {

    private Body body = new Body();

    public RegistryMobileMessage() {
    }

    public RegistryMobileMessage(String firebaseToken) {
        body.firebaseToken = firebaseToken;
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

        private String firebaseToken;
    }
}
