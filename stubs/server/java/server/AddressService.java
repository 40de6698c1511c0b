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
        // The radius parameter is never read, and matches far from the location are kept and only
        // moved down the list; Google's service uses location and radius as a bias on which
        // predictions it returns.
        double[] location = point(query.get("location"));
        if (location != null) {
            found.sort(Comparator.comparingDouble(a -> distance(a, location[0], location[1])));
        }
        for (ServerData.Address address : found.subList(0, Math.min(MAX_PREDICTIONS, found.size()))) {
            // Each prediction carries only place_id, description and structured_formatting;
            // Google's predictions also hold terms, matched_substrings and types.
            JsonObject prediction = new JsonObject();
            prediction.addProperty("place_id", address.placeId);
            prediction.addProperty("description", formatted(address));
            JsonObject structured = new JsonObject();
            structured.addProperty("main_text", join(", ", address.street, address.number));
            structured.addProperty("secondary_text", area(address));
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
            // A point always gives a single result, the nearest address at any distance; Google's
            // reverse geocoding answers with several results of different types.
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
        addComponent(components, found.street, found.street, "route");
        addComponent(components, found.number, found.number, "street_number");
        addComponent(components, found.neighbourhood, found.neighbourhood, "sublocality", "sublocality_level_1", "political");
        addComponent(components, found.city, found.city, "administrative_area_level_2", "political");
        addComponent(components, found.state, found.state, "administrative_area_level_1", "political");
        addComponent(components, found.postalCode, found.postalCode, "postal_code");
        // The country is fixed as Brasil and BR whatever the request; Google names it in the
        // language the request asks for.
        addComponent(components, "Brasil", "BR", "country", "political");
        result.add("address_components", components);
        JsonObject location = new JsonObject();
        location.addProperty("lat", found.lat);
        location.addProperty("lng", found.lng);
        // The geometry holds only the location, without the location_type and viewport that Google
        // includes.
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        result.add("geometry", geometry);
        results.add(result);
        return status(answer, "OK");
    }

    /** Adds the component unless the address lacks that part (Google leaves such parts out). */
    private static void addComponent(JsonArray components, String longName, String shortName, String... types) {
        if (!isBlank(longName)) {
            components.add(component(longName, shortName, types));
        }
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

    /** "Rua Augusta, 1500 - Consolação, São Paulo - SP, 01304-001, Brasil"; missing parts are left out. */
    private static String formatted(ServerData.Address a) {
        return join(", ", join(" - ", join(", ", a.street, a.number), area(a)), a.postalCode, "Brasil");
    }

    /** "Consolação, São Paulo - SP". */
    private static String area(ServerData.Address a) {
        return join(", ", a.neighbourhood, join(" - ", a.city, a.state));
    }

    /** The parts that are not blank, joined with the separator. */
    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!isBlank(part)) {
                text.append(text.length() > 0 ? separator : "").append(part);
            }
        }
        return text.toString();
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
