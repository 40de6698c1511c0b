package br.com.raldazo.taxifonedriver.service;

/**
 * Answer with the company's key for the address search.
 */
public class PlaceSearchKeyResponse extends GenericResponse {

    private String key;

    public String getKey() {
        return key;
    }
}
