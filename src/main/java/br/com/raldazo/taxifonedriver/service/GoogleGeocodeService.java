package br.com.raldazo.taxifonedriver.service;

import android.location.Address;
import android.util.Log;

import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.LocaleUtil;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocoding through the address web service (Preferences.getAddressServiceUrl(), Google's geocode
 * JSON): by place id and by coordinates. Calls block (run them off the main thread) and do not
 * throw for service failures.
 */
public class GoogleGeocodeService {

    private static final String TAG = "GoogleGeocodeService";

    /**
     * Sent URL-encoded as the key parameter of every request; baseLatLng is not kept at all.
     */
    private final String apiKey;

    /**
     * baseLatLng is where the search happens (may be null); lookups by place id or by coordinates
     * do not depend on it.
     */
    public GoogleGeocodeService(String apiKey, LatLng baseLatLng) {
        this.apiKey = apiKey;
    }

    /**
     * The address of a place id, or null when the service finds none or cannot be reached.
     */
    public Address findFromPlaceId(String placeId) {
        List<Address> addresses = geocode("place_id=" + StringUtil.urlEncode(placeId));
        // Only the first result is used; any others are dropped.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * The addresses at the coordinates, best first; empty when none or on failure.
     */
    public List<Address> findFromLocation(double latitude, double longitude) {
        // Locale.US forces a dot as the decimal separator, so a device locale using commas cannot
        // break the query; -23.5 becomes -23.50000000.
        return geocode("latlng=" + String.format(Locale.US, "%.8f,%.8f", latitude, longitude));
    }

    private List<Address> geocode(String query) {
        List<Address> addresses = new ArrayList<>();
        // The query part arrives already encoded by the caller; language is fixed to pt-BR for the
        // names in the answer.
        String url = Preferences.getInstance().getAddressServiceUrl() + "/geocode/json?" + query
                + "&language=pt-BR&key=" + StringUtil.urlEncode(apiKey);
        HttpRequestResult result = HttpRequest.get(url);
        // Failures give the empty list, never null, so callers may call isEmpty directly.
        if (!result.isSuccess() || result.getBody() == null) {
            Log.w(TAG, "geocode " + query + " failed: " + result.getErrorMessage());
            return addresses;
        }
        try {
            JsonObject response = JsonParser.parseString(result.getBody()).getAsJsonObject();
            // A missing status becomes "", so it fails the OK check like any other status.
            String status = response.has("status") ? response.get("status").getAsString() : "";
            if (!"OK".equals(status)) {
                Log.w(TAG, "geocode " + query + ": status " + status);
                return addresses;
            }
            // Results keep the service's order; a missing results array throws here and is caught
            // below, leaving the list empty.
            for (JsonElement element : response.getAsJsonArray("results")) {
                addresses.add(toAddress(element.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            // Catches Gson's parse and cast errors; addresses added before the failure stay in the
            // returned list.
            Log.w(TAG, "geocode " + query + ": unreadable answer", e);
        }
        return addresses;
    }

    private Address toAddress(JsonObject result) {
        // The Address takes the app's current locale, not the pt-BR of the request.
        Address address = new Address(LocaleUtil.getCurrent());
        // Without components the Address still gets its address line and coordinates.
        JsonArray components = result.has("address_components") ? result.getAsJsonArray("address_components") : new JsonArray();
        for (JsonElement element : components) {
            JsonObject component = element.getAsJsonObject();
            String longName = getString(component, "long_name");
            String shortName = getString(component, "short_name");
            // A component may list several types and each matching one sets its field; a later
            // component with the same type overwrites the earlier value.
            for (JsonElement type : component.getAsJsonArray("types")) {
                switch (type.getAsString()) {
                    case "route":
                        address.setThoroughfare(longName);
                        break;
                    case "street_number":
                        address.setSubThoroughfare(longName);
                        break;
                    case "sublocality":
                    case "sublocality_level_1":
                        address.setSubLocality(longName);
                        break;
                    case "locality":
                        address.setLocality(longName);
                        break;
                    case "administrative_area_level_2":
                        // Level 2 goes to the sub admin area, which AddressService reads as the
                        // city ahead of locality.
                        address.setSubAdminArea(longName);
                        break;
                    case "administrative_area_level_1":
                        address.setAdminArea(longName);
                        break;
                    case "postal_code":
                        address.setPostalCode(longName);
                        break;
                    case "point_of_interest":
                    case "establishment":
                    case "premise":
                        // Places and buildings fill the feature name, which formatAddress uses
                        // when there is no street.
                        address.setFeatureName(longName);
                        break;
                    case "country":
                        address.setCountryName(longName);
                        // The short name is the country code, such as "BR", and the long name is
                        // the country.
                        address.setCountryCode(shortName);
                        break;
                    default:
                        break;
                }
            }
        }
        String formattedAddress = getString(result, "formatted_address");
        if (formattedAddress != null) {
            address.setAddressLine(0, formattedAddress);
        }
        if (result.has("geometry")) {
            // A geometry without location, lat or lng throws here, and geocode's catch handles it.
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            address.setLatitude(location.get("lat").getAsDouble());
            address.setLongitude(location.get("lng").getAsDouble());
        }
        return address;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // A missing key and a JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
