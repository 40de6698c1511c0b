package br.com.raldazo.taxifonedriver.service;

/**
 * Settings of the place search (autocomplete and geocoding web services).
 */
public class GooglePlaceService {

    /**
     * Key sent to the address web services (Preferences.getAddressServiceUrl()).
     */
    public static final String GOOGLE_PLACES_API_KEY = "replacement-key";
}
