/*
 * Holds the routing and identity data written ahead of every body: type, id and reply link, device
 * and company identity, and optionally a location. Message.serialize turns it into the header
 * object. Fields with setters only are filled on the device before sending, while messageType,
 * messageId and messageOriginId can also be read back.
 */
package br.com.raldazo.taxifonedriver.message;

import java.io.Serializable;

/**
 * Header of a message. Its field names are the JSON keys. The location fields are boxed, so a
 * header built without location leaves them out of the JSON.
 */
public class MessageHeader implements Serializable {

    /**
     * Must name a type the message builder knows, since a message with an unknown type is read
     * back as null.
     */
    private String messageType;
    private String source;
    /**
     * A reply carries this value back in its messageOriginId, which is how an answer is matched to
     * the message it answers.
     */
    private String messageId;
    /**
     * Boxed even though setDate takes a long, so the date is omitted until setDate is called.
     */
    private Long date;
    private String mobileId;
    /**
     * Id of the message this one answers. Empty for messages that answer nothing.
     */
    private String messageOriginId;
    /**
     * company, taxifoneLicenseKey and remoteId have setters only and are written, never read,
     * through this class.
     */
    private String company;
    private String taxifoneLicenseKey;
    private String remoteId;
    private Double locationAccuracy;
    private Double locationBearing;
    private Long locationTime;
    private Double locationSpeed;
    /**
     * Latitude and longitude travel as text, while accuracy, bearing, time and speed are numbers.
     */
    private String locationLatitude;
    private String locationLongitude;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public String getMessageOriginId() {
        return messageOriginId;
    }

    public void setMessageOriginId(String messageOriginId) {
        this.messageOriginId = messageOriginId;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTaxifoneLicenseKey(String taxifoneLicenseKey) {
        this.taxifoneLicenseKey = taxifoneLicenseKey;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setLocationAccuracy(double locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setLocationBearing(double locationBearing) {
        this.locationBearing = locationBearing;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public void setLocationSpeed(double locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }
}
