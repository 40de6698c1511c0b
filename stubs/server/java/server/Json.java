// Replacement for the company's configuration service, dispatch middleware and push relay (no real
// server can be had here). This file: small helpers for the JSON the server reads and answers.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.logging.Logger;

/** Lenient readers of message members (absent, null or of another type -> null) and the answers. */
final class Json {

    private static final Logger LOG = Logger.getLogger("Json");

    private Json() {
    }

    static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return json;
    }

    static JsonObject error(String message) {
        LOG.info("recusada: " + message);
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("errorMessage", message);
        return json;
    }

    /** The member as an object (an empty one when absent or not an object). */
    static JsonObject obj(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    static Double dbl(JsonObject json, String key) {
        try {
            String value = str(json, key);
            return value == null || value.isEmpty() ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Integer integer(JsonObject json, String key) {
        Double value = dbl(json, key);
        return value == null ? null : value.intValue();
    }

    static boolean bool(JsonObject json, String key) {
        return Boolean.parseBoolean(str(json, key));
    }
}
