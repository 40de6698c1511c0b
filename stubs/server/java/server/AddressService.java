// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: the address web service (place autocomplete and geocode, in the
// JSON shapes of Google's web services) over the addresses of the data file.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /maps/api/place/autocomplete/json?input=&location=lat,lng&radius=&key= and
 * GET /maps/api/geocode/json?place_id=..|latlng=lat,lng&key=. A request without key is denied, as
 * Google's services do.
 */
final class AddressService {

    private static final int MAX_PREDICTIONS = 5;

    private final List<ServerData.Address> addresses;

    AddressService(ServerData data) {
        this.addresses = data.addresses;
    }

    /** Addresses whose text holds every typed word (accents and case ignored), nearest first. */
    JsonObject autocomplete(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        JsonArray predictions = new JsonArray();
        answer.add("predictions", predictions);
        String input = query.get("input");
        if (isBlank(query.get("key"))) {
            return status(answer, "REQUEST_DENIED");
        }
        if (isBlank(input)) {
            return status(answer, "INVALID_REQUEST");
        }
        String[] words = normalize(input).split("[\\s,.-]+");
        List<ServerData.Address> found = new ArrayList<>();
        for (ServerData.Address address : addresses) {
            String text = normalize(formatted(address));
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(address);
            }
        }
        double[] location = point(query.get("location"));
        if (location != null) {
            found.sort(Comparator.comparingDouble(a -> distance(a, location[0], location[1])));
        }
        for (ServerData.Address address : found.subList(0, Math.min(MAX_PREDICTIONS, found.size()))) {
            JsonObject prediction = new JsonObject();
            prediction.addProperty("place_id", address.placeId);
            prediction.addProperty("description", formatted(address));
            JsonObject structured = new JsonObject();
            structured.addProperty("main_text", address.street + ", " + address.number);
            structured.addProperty("secondary_text", address.neighbourhood + ", " + address.city + " - " + address.state);
            prediction.add("structured_formatting", structured);
            predictions.add(prediction);
        }
        return status(answer, found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** The address of a place id, or the nearest address to a point. */
    JsonObject geocode(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        answer.add("results", results);
        if (isBlank(query.get("key"))) {
            return status(answer, "REQUEST_DENIED");
        }
        ServerData.Address found = null;
        String placeId = query.get("place_id");
        double[] point = point(query.get("latlng"));
        if (!isBlank(placeId)) {
            for (ServerData.Address address : addresses) {
                if (address.placeId.equals(placeId)) {
                    found = address;
                }
            }
        } else if (point != null) {
            found = addresses.stream().min(Comparator.comparingDouble(a -> distance(a, point[0], point[1]))).orElse(null);
        } else {
            return status(answer, "INVALID_REQUEST");
        }
        if (found == null) {
            return status(answer, placeId != null ? "NOT_FOUND" : "ZERO_RESULTS");
        }
        JsonObject result = new JsonObject();
        result.addProperty("place_id", found.placeId);
        result.addProperty("formatted_address", formatted(found));
        JsonArray components = new JsonArray();
        components.add(component(found.street, found.street, "route"));
        components.add(component(found.number, found.number, "street_number"));
        components.add(component(found.neighbourhood, found.neighbourhood, "sublocality", "sublocality_level_1", "political"));
        components.add(component(found.city, found.city, "administrative_area_level_2", "political"));
        components.add(component(found.state, found.state, "administrative_area_level_1", "political"));
        components.add(component(found.postalCode, found.postalCode, "postal_code"));
        components.add(component("Brasil", "BR", "country", "political"));
        result.add("address_components", components);
        JsonObject location = new JsonObject();
        location.addProperty("lat", found.lat);
        location.addProperty("lng", found.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        result.add("geometry", geometry);
        results.add(result);
        return status(answer, "OK");
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray array = new JsonArray();
        for (String type : types) {
            array.add(type);
        }
        component.add("types", array);
        return component;
    }

    /** "Rua Augusta, 1500 - Consolação, São Paulo - SP, 01304-001, Brasil". */
    private static String formatted(ServerData.Address a) {
        return a.street + ", " + a.number + " - " + a.neighbourhood + ", " + a.city + " - " + a.state + ", " + a.postalCode + ", Brasil";
    }

    private static JsonObject status(JsonObject answer, String status) {
        answer.addProperty("status", status);
        return answer;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** "lat,lng" -> {lat, lng}, or null. */
    private static double[] point(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Squared degrees: enough to order addresses by nearness within a city. */
    private static double distance(ServerData.Address a, double lat, double lng) {
        double dLat = a.lat - lat;
        double dLng = (a.lng - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }
}
