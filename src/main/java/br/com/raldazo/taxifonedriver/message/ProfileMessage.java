/*
 * Outgoing message whose body carries a name-to-value map of profile items, set through the body's
 * only method.
 */
package br.com.raldazo.taxifonedriver.message;

import java.util.Map;

/**
 * Sends the driver's profile items (name to value) to the server.
 */
public class ProfileMessage extends Message<ProfileMessage.Body> {

    public static final String TYPE = "ProfileMessage";

    /**
     * Created eagerly, so getBody().setItems can be called right after construction without a null
     * check.
     */
    private Body body = new Body();

    public ProfileMessage() {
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

        private Map<String, String> items;

        public void setItems(Map<String, String> items) {
            // Keeps the caller's map itself, so later changes to that map show in the body.
            this.items = items;
        }
    }
}
