package br.com.raldazo.taxifonedriver.event;

/**
 * Posted (sticky) on EventBus when the location becomes available or unavailable, with the time
 * in milliseconds since the last location.
 */
public class LocationAvailabilityEvent {

    private final boolean locationAvailable;
    private final long milisWithoutLocation;

    public LocationAvailabilityEvent(boolean locationAvailable, long milisWithoutLocation) {
        this.locationAvailable = locationAvailable;
        this.milisWithoutLocation = milisWithoutLocation;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    public long getMilisWithoutLocation() {
        return milisWithoutLocation;
    }
}
