/*
 * Wraps one image string in a body created with the message. The String constructor fills the
 * image, and setType can add a type afterwards.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * Sends an image (encoded as text) to the server.
 */
public class ImageMessage extends Message<ImageMessage.Body> {

    /**
     * Static, so Gson does not write it into the message JSON.
     */
    public static final String TYPE = "ImageMessage";

    private Body body = new Body();

    public ImageMessage() {
    }

    public ImageMessage(String image) {
        body.image = image;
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

        private String image;
        private String type;

        public void setType(String type) {
            this.type = type;
        }
    }
}
