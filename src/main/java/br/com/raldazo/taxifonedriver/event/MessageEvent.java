package br.com.raldazo.taxifonedriver.event;

import br.com.raldazo.taxifonedriver.message.Message;

/**
 * Posted on EventBus for each message received from the server, so that the open screens see it.
 */
public class MessageEvent {

    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
