package br.com.raldazo.taxifonedriver.service;

import com.google.android.gms.maps.model.LatLng;

/**
 * Position and status of a car, by prefix. Prefix "000" means the car was not found.
 */
public class PrefixPositionResponse {

    private String prefix;
    private String carStatus;
    private String features;
    private Double latitude;
    private Double longitude;

    public String getPrefix() {
        return prefix;
    }

    public String getCarStatus() {
        return carStatus;
    }

    public String getFeatures() {
        return features;
    }

    /**
     * The car's position, or null when the answer has no coordinates.
     */
    public LatLng getPositionLatLng() {
        if (latitude == null || longitude == null) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }
}
