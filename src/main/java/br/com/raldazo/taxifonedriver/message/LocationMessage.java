/*
 * Builds the device's location report. The constructor sets status and pendencies, and the caller
 * fills the other body fields directly, since they are public. Fields left null are dropped by
 * Gson's default, so the taximeter values appear only when assigned.
 */
package br.com.raldazo.taxifonedriver.message;

import br.com.raldazo.taxifonedriver.valueobject.LocationSerializable;

/**
 * The device's periodic location report, with the driver status, the number of pendencies and,
 * during a taximeter job, the taximeter totals.
 */
public class LocationMessage extends Message<LocationMessage.LocationMessageBody> {

    private LocationMessageBody body = new LocationMessageBody();

    /**
     * No no-argument constructor exists, so every report starts with a status and a pendency
     * count.
     */
    public LocationMessage(String status, int pendencies) {
        body.status = status;
        body.pendencies = pendencies;
    }

    @Override
    public LocationMessageBody getBody() {
        return body;
    }

    @Override
    public void setBody(LocationMessageBody body) {
        this.body = body;
    }

    public static class LocationMessageBody extends MessageBody {

        public String status;
        /**
         * Boxed from the constructor's int, so it is always written, even as 0.
         */
        public Integer pendencies;
        public LocationSerializable inputLocation;
        public LocationSerializable fineFusedLocation;
        public String log;
        public Integer secsBetweenLocations;
        /**
         * The taximeter values stay null unless the caller sets them, and null keys are omitted.
         */
        public Long taximeterStoppedTime;
        public Double taximeterDistanceFlag1;
        public Double taximeterDistanceFlag2;
        public Double taximeterPrice;
    }
}
