package br.com.raldazo.taxifonedriver.service;

import android.util.Log;

import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;

/**
 * Client of the company's Taxifone service (driver authentication and registration, address search
 * key, car position, PA areas). The service's base URL is found per company on the configuration
 * server (fetchServiceUrl). Calls block (run them off the main thread) and give null when there is
 * no readable answer.
 */
public class TaxifoneServiceClient {

    private static final String TAG = "TaxifoneServiceClient";

    /**
     * LatLng has no no-arg constructor, so points are built from their "latitude"/"longitude".
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LatLng.class, (JsonDeserializer<LatLng>) (json, typeOfT, context) -> {
                JsonObject point = json.getAsJsonObject();
                return new LatLng(point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble());
            })
            .create();

    private final String serviceUrl;

    public TaxifoneServiceClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Asks the configuration server (Preferences.getServerUrl()) for the service URL of the
     * company and remembers it in Preferences. Null when the company is unknown or the server
     * cannot be reached.
     */
    public static String fetchServiceUrl(String companyId) {
        Preferences preferences = Preferences.getInstance();
        HttpRequestResult result = HttpRequest.get(preferences.getServerUrl() + "/service-url?companyId=" + StringUtil.urlEncode(companyId));
        if (!result.isSuccess() || StringUtil.isNullOrEmpty(result.getBody())) {
            Log.w(TAG, "no service url for company " + companyId + ": " + result.getErrorMessage());
            return null;
        }
        String serviceUrl = result.getBody().trim();
        preferences.setServiceUrl(serviceUrl);
        return serviceUrl;
    }

    /**
     * A client for the stored service URL; when none is stored yet, it is fetched for the stored
     * company (a blocking call).
     */
    public static TaxifoneServiceClient fromPreferences() {
        Preferences preferences = Preferences.getInstance();
        String serviceUrl = preferences.getServiceUrl();
        if (serviceUrl == null) {
            Company company = preferences.getCompany();
            if (company != null) {
                serviceUrl = fetchServiceUrl(company.getCompanyId());
            }
        }
        return new TaxifoneServiceClient(serviceUrl);
    }

    /**
     * Form fields: companyId, version, token, password.
     */
    public DriverAuthenticationResponse driverAuthentication(Map<String, String> params) {
        return parse(HttpRequest.postForm(serviceUrl + "/driverAuthentication", params, timeout(), timeout()), DriverAuthenticationResponse.class);
    }

    public PlaceSearchKeyResponse getPlaceSearchKey(String companyId) {
        return parse(HttpRequest.get(serviceUrl + "/placeSearchKey?companyId=" + StringUtil.urlEncode(companyId)), PlaceSearchKeyResponse.class);
    }

    /**
     * Form fields: the new driver's data (see NewDriverAccountActivity).
     */
    public GenericResponse driverRegistration(Map<String, String> params) {
        return parse(HttpRequest.postForm(serviceUrl + "/driverRegistration", params, timeout(), timeout()), GenericResponse.class);
    }

    public PrefixPositionResponse getPrefixPosition(String prefix, String companyId) {
        return parse(HttpRequest.get(serviceUrl + "/prefixPosition?prefix=" + StringUtil.urlEncode(prefix)
                + "&companyId=" + StringUtil.urlEncode(companyId)), PrefixPositionResponse.class);
    }

    /**
     * The PA areas; companyId may be null (the service's own company).
     */
    public PaAreasResponse getPaAreas(String companyId) {
        String url = serviceUrl + "/paAreas" + (companyId == null ? "" : "?companyId=" + StringUtil.urlEncode(companyId));
        return parse(HttpRequest.get(url), PaAreasResponse.class);
    }

    /**
     * The JSON answer as type; error statuses that carry a JSON body (e.g. statusSuccess false)
     * are parsed too.
     */
    private static <T> T parse(HttpRequestResult result, Class<T> type) {
        if (StringUtil.isNullOrEmpty(result.getBody())) {
            Log.w(TAG, type.getSimpleName() + ": no answer (" + result.getErrorMessage() + ")");
            return null;
        }
        try {
            return GSON.fromJson(result.getBody(), type);
        } catch (JsonParseException | IllegalStateException e) {
            Log.w(TAG, type.getSimpleName() + ": unreadable answer: " + e.getMessage());
            return null;
        }
    }

    private static int timeout() {
        return Preferences.getInstance().getHttpTotalTimeout();
    }
}
