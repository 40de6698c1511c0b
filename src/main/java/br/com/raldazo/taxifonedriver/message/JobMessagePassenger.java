/*
 * Holds one passenger as text values, filled from the server's JSON by field name and read through
 * the getters. Each field has a matching getter and setter with no logic, so any check or
 * conversion happens in the code that reads the value. Being Serializable, it can travel inside a
 * serialized message, such as the addPassenger field of a job update.
 */
package br.com.raldazo.taxifonedriver.message;

import java.io.Serializable;

/**
 * A passenger of a job as sent by the server (JobMessage passengers, JobUpdateMessage addPassenger).
 * Every value is text; coordinates are parsed when the passenger is stored.
 */
public class JobMessagePassenger implements Serializable {

    /**
     * Compared as a string wherever it is matched, since it is never turned into a number here.
     */
    private String passengerId;
    private String name;
    private String mobile;
    private String re;
    private String password;
    private String addressOrigin;
    /**
     * Free text next to the origin address. It is null when the JSON has no such key.
     */
    private String addressOriginReference;
    /**
     * Coordinates are strings, so a null or non-numeric value causes no error when the JSON is
     * read and fails only when the text is parsed later.
     */
    private String latitudeOrigin;
    private String longitudeOrigin;
    private String addressDestination;
    /**
     * The destination coordinates follow the same rule: a bad value passes through this class
     * unchecked.
     */
    private String latitudeDestination;
    private String longitudeDestination;
    /**
     * Kept as text. This class neither parses nor checks it, so its meaning is set by the code
     * that reads it.
     */
    private String validateStartDistance;

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddressOrigin() {
        return addressOrigin;
    }

    public void setAddressOrigin(String addressOrigin) {
        this.addressOrigin = addressOrigin;
    }

    public String getAddressOriginReference() {
        return addressOriginReference;
    }

    public void setAddressOriginReference(String addressOriginReference) {
        this.addressOriginReference = addressOriginReference;
    }

    public String getLatitudeOrigin() {
        return latitudeOrigin;
    }

    public void setLatitudeOrigin(String latitudeOrigin) {
        this.latitudeOrigin = latitudeOrigin;
    }

    public String getLongitudeOrigin() {
        return longitudeOrigin;
    }

    public void setLongitudeOrigin(String longitudeOrigin) {
        this.longitudeOrigin = longitudeOrigin;
    }

    public String getAddressDestination() {
        return addressDestination;
    }

    public void setAddressDestination(String addressDestination) {
        this.addressDestination = addressDestination;
    }

    public String getLatitudeDestination() {
        return latitudeDestination;
    }

    public void setLatitudeDestination(String latitudeDestination) {
        this.latitudeDestination = latitudeDestination;
    }

    public String getLongitudeDestination() {
        return longitudeDestination;
    }

    public void setLongitudeDestination(String longitudeDestination) {
        this.longitudeDestination = longitudeDestination;
    }

    public String getValidateStartDistance() {
        return validateStartDistance;
    }

    public void setValidateStartDistance(String validateStartDistance) {
        this.validateStartDistance = validateStartDistance;
    }
}
