/*
 * Carries the full set of pending jobs in one body, whose list holds the Pendency values read from
 * the server's JSON by field name. Callers get the list through getBody().getPendencies(). A
 * message built with the empty constructor has a null body.
 */
package br.com.raldazo.taxifonedriver.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The current pendencies (jobs offered to the driver), sent by the server whenever they change.
 */
public class PendenciesMessage extends Message<PendenciesMessage.PendenciesMessageBody> {

    private PendenciesMessageBody body;

    public PendenciesMessage() {
    }

    @Override
    public PendenciesMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(PendenciesMessageBody body) {
        this.body = body;
    }

    public static class PendenciesMessageBody extends MessageBody {

        /**
         * Starts as an empty list, so a body created without pendencies gives an empty list, not
         * null. The getter returns this same list.
         */
        private List<Pendency> pendencies = new ArrayList<>();

        public List<Pendency> getPendencies() {
            return pendencies;
        }
    }

    /**
     * A job offered to the driver, who may select it (SelectPendencyMessage).
     */
    public static class Pendency implements Serializable {

        /**
         * The Pendency fields have getters only, so they are filled from the JSON and never
         * changed through this class.
         */
        private String qru;
        private String title;
        private String addressOrigin;
        private String addressDestination;

        public String getQru() {
            return qru;
        }

        public String getTitle() {
            return title;
        }

        public String getAddressOrigin() {
            return addressOrigin;
        }

        public String getAddressDestination() {
            return addressDestination;
        }
    }
}
