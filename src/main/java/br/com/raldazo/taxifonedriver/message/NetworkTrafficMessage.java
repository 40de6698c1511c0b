package br.com.raldazo.taxifonedriver.message;

/**
 * Exchanged with the server to measure the network traffic of the device.
 */
public class NetworkTrafficMessage extends Message<NetworkTrafficMessage.NetworkTrafficMessageBody> {

    private NetworkTrafficMessageBody body;

    public NetworkTrafficMessage() {
    }

    @Override
    public NetworkTrafficMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(NetworkTrafficMessageBody body) {
        this.body = body;
    }

    public static class NetworkTrafficMessageBody extends MessageBody {
    }
}
