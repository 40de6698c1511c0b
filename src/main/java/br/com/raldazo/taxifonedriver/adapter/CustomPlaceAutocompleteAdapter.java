/*
 * Builds a place-autocomplete URL from the stored address service URL, the trimmed typed text, an
 * optional location bias and the key, fetches it synchronously and turns each entry of the JSON
 * "predictions" array into a Prediction. Each Prediction keeps the typed text, so the base adapter
 * can later style the typed words inside its main and secondary lines. Any JSON or type error ends
 * the parsing, and the entries read before it are still returned.
 */
package br.com.raldazo.taxifonedriver.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Log;

import br.com.raldazo.taxifonedriver.service.GooglePlaceService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Place suggestions from the address web service (Preferences.getAddressServiceUrl(), Google's
 * place autocomplete JSON) for the typed text, near the center point within the radius (meters)
 * when a center is given.
 */
public class CustomPlaceAutocompleteAdapter extends PlaceAutocompleteAdapter {
    private static final String TAG = "CustomPlaceAutocompleteAdapter";

    private final LatLng center;
    private final int radius;
    private final String placeSearchKey;

    /**
     * A null placeSearchKey uses GooglePlaceService.GOOGLE_PLACES_API_KEY.
     */
    public CustomPlaceAutocompleteAdapter(Context context, LatLng center, int radius, String placeSearchKey) {
        super(context);
        this.center = center;
        this.radius = radius;
        // An empty key falls back to the default too, not only a null one.
        this.placeSearchKey = StringUtil.isNullOrEmpty(placeSearchKey) ? GooglePlaceService.GOOGLE_PLACES_API_KEY : placeSearchKey;
    }

    /**
     * Blocks on the service; an unreachable service or an answer other than "OK" gives an empty
     * list.
     */
    @Override
    protected List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        // The same trimmed text goes into the URL and into each Prediction as the query used for
        // highlighting.
        String input = constraint.toString().trim();

        StringBuilder url = new StringBuilder(Preferences.getInstance(getContext()).getAddressServiceUrl())
                .append("/place/autocomplete/json?input=").append(StringUtil.urlEncode(input));
        if (center != null) {
            // Locale.US keeps a dot as the decimal separator, so the comma between the coordinates
            // stays unambiguous: a center of -23.5, -46.6 gives
            // "location=-23.50000000,-46.60000000". The radius is only sent with a center.
            url.append("&location=").append(String.format(Locale.US, "%.8f,%.8f", center.latitude, center.longitude))
                    .append("&radius=").append(radius);
        }
        url.append("&language=pt-BR&key=").append(StringUtil.urlEncode(placeSearchKey));

        HttpRequestResult result = HttpRequest.get(url.toString());
        if (!result.isSuccess() || result.getBody() == null) {
            Log.w(TAG, "autocomplete '" + input + "' failed: " + result.getErrorMessage());
            return predictions;
        }
        try {
            JsonObject response = JsonParser.parseString(result.getBody()).getAsJsonObject();
            // A missing status reads as empty, fails the OK check and gives an empty list.
            String status = response.has("status") ? response.get("status").getAsString() : "";
            if (!"OK".equals(status)) {
                Log.d(TAG, "autocomplete '" + input + "': status " + status);
                return predictions;
            }
            // Without a "predictions" member, getAsJsonArray returns null and the loop throws a
            // NullPointerException, which the catch below turns into an empty list.
            for (JsonElement element : response.getAsJsonArray("predictions")) {
                JsonObject prediction = element.getAsJsonObject();
                String description = getString(prediction, "description");
                // Without structured_formatting, the whole description is the main line and the
                // secondary line is empty, e.g. "Av. Paulista, São Paulo" stays on one line.
                String mainText = description;
                String secondaryText = "";
                if (prediction.has("structured_formatting")) {
                    JsonObject formatting = prediction.getAsJsonObject("structured_formatting");
                    mainText = StringUtil.valueOrElse(getString(formatting, "main_text"), description);
                    secondaryText = StringUtil.valueOrElse(getString(formatting, "secondary_text"), "");
                }
                predictions.add(new Prediction(getString(prediction, "place_id"), mainText, secondaryText, input));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "autocomplete '" + input + "': unreadable answer", e);
        }
        return predictions;
    }

    /**
     * Gives null for an absent or JSON null member. A nested object or array makes getAsString
     * throw, which the caller's catch handles.
     */
    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * A suggestion of the service. The match style goes on each typed word found in a text.
     */
    private static class Prediction implements AutocompletePrediction {
        private final String placeId;
        private final String primaryText;
        private final String secondaryText;
        private final String query;

        Prediction(String placeId, String primaryText, String secondaryText, String query) {
            this.placeId = placeId;
            // Defaulted here because styled builds a SpannableString from this text; secondaryText
            // was already defaulted to "" by the caller.
            this.primaryText = StringUtil.valueOrElse(primaryText, "");
            this.secondaryText = secondaryText;
            this.query = query;
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(primaryText, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(secondaryText, matchStyle);
        }

        private CharSequence styled(String text, CharacterStyle matchStyle) {
            // A null style gives the plain text, which the base adapter's filter uses as the text
            // for a chosen suggestion.
            if (matchStyle == null) {
                return text;
            }
            SpannableString spannable = new SpannableString(text);
            String lowerText = text.toLowerCase(Locale.ROOT);
            // Splits on runs of spaces and commas, so "rua, 10" gives "rua" and "10"; a leading
            // separator yields an empty first token, which is skipped.
            for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                if (word.isEmpty()) {
                    continue;
                }
                // Both sides are lower-cased, so the match ignores case; only the first occurrence
                // of each word is styled.
                int start = lowerText.indexOf(word);
                if (start >= 0) {
                    // wrap makes a new span for each range, because setting the same span object
                    // again would move it instead of adding a second one.
                    spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + word.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }

        @Override
        public String toString() {
            return primaryText;
        }
    }
}
