package br.com.raldazo.taxifonedriver.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The car queues of the PAs, sent by the server (periodically asked for with a
 * CarQueueRequestMessage).
 */
public class CarQueueMessage extends Message<CarQueueMessage.Body> {

    public static final String TYPE = "CarQueueMessage";

    private Body body;

    public CarQueueMessage() {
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

        private List<Queue> queues = new ArrayList<>();

        public List<Queue> getQueues() {
            return queues;
        }
    }

    /**
     * One PA queue: its name and the car prefixes in order, each with its colour code ("1" to "7").
     */
    public static class Queue implements Serializable {

        private String name;
        private List<String> cars = new ArrayList<>();
        private List<String> colors = new ArrayList<>();

        public String getName() {
            return name;
        }

        public List<String> getCars() {
            return cars;
        }

        public List<String> getColors() {
            return colors;
        }
    }
}
