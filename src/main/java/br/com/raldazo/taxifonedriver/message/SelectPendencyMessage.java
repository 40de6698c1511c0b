/*
 * Outgoing message whose body carries three strings, qru, offer and answer, each set by its own
 * setter; any left unset stays null.
 */
package br.com.raldazo.taxifonedriver.message;

/**
 * The driver's answer to a pendency (a job offered to several drivers).
 */
public class SelectPendencyMessage extends Message<SelectPendencyMessage.Body> {

    /**
     * Created eagerly, so the three setters can be called on getBody() right after construction.
     */
    private Body body = new Body();

    public SelectPendencyMessage() {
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

        private String qru;
        private String offer;
        private String answer;

        public void setQru(String qru) {
            this.qru = qru;
        }

        public void setOffer(String offer) {
            this.offer = offer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }
}
