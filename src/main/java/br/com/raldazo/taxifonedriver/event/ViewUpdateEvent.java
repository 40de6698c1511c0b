package br.com.raldazo.taxifonedriver.event;

/**
 * Posted on EventBus to ask the screens for a view change, named by the event text (for example
 * HomeActivity.EVENT_SHOW_TAB_PA_LIST).
 */
public class ViewUpdateEvent {

    private final String event;

    public ViewUpdateEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
