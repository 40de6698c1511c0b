package br.com.raldazo.taxifonedriver.service;

import android.content.Context;
import android.util.Log;

import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.StringUtil;

/**
 * Company set-up calls: the company's remote properties and the registration of this device with
 * the dispatch middleware. Calls block, so run them off the main thread.
 */
public class AuthenticationService {

    private static final String TAG = "AuthenticationService";

    private final Context context;

    public AuthenticationService(Context context) {
        this.context = context;
    }

    /**
     * GET <server>/config/<companyId>: the company's properties as java.util.Properties text
     * (HTTP 404 for an unknown company). With noCache the request does not use a response cache,
     * so freshly authenticated drivers always get the current properties.
     */
    public HttpRequestResult requestCompanyProperties(String companyId, int connectTimeoutMs, int readTimeoutMs, boolean noCache) {
        String url = Preferences.getInstance(context).getServerUrl() + "/config/" + StringUtil.urlEncode(companyId);
        HttpRequestResult result = HttpRequest.get(url, connectTimeoutMs, readTimeoutMs, !noCache);
        Log.d(TAG, "company properties " + companyId + ": " + result);
        return result;
    }

    /**
     * Sends the RegistryMobileMessage (this device's push token) with the company's header fields.
     */
    public RemoteServiceResponse registerMobile(Company company) {
        return RemoteService.postMessage(new MessageBuilder(context).createRegistryMobileMessage(company), context);
    }
}
