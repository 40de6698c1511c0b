package br.com.raldazo.taxifonedriver.service;

import android.content.Context;
import android.util.Log;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.gson.Gson;

/**
 * Posts messages to the company's middleware. Synchronous: call it off the main thread.
 */
public class RemoteService {

    private static final String TAG = "RemoteService";

    /**
     * Posts the message's JSON to "url/webAppName/message" for each middleware url of the stored
     * company, in order, until one of them answers. Without a stored company, or when no url
     * answers, the response is a failure.
     */
    public static RemoteServiceResponse postMessage(Message message, Context context) {
        Preferences preferences = Preferences.getInstance(context);
        Company company = preferences.getCompany();

        if (company == null || company.getMiddlewareUrlList() == null || company.getMiddlewareUrlList().isEmpty()) {
            return new RemoteServiceResponse(false, context.getString(R.string.remote_service_no_company));
        }

        String json = MessageBuilder.messageToJson(message);
        int timeout = preferences.getHttpTotalTimeout();
        String errorMessage = context.getString(R.string.remote_service_no_answer);

        for (String middlewareUrl : company.getMiddlewareUrlList()) {
            String url = middlewareUrl + "/" + company.getWebAppName() + "/message";
            HttpRequestResult result = HttpRequest.postJson(url, json, timeout, timeout);

            // No answer at all: the next url is tried.
            if (result.getStatusCode() == -1) {
                Log.w(TAG, "sem resposta de " + url + ": " + result.getErrorMessage());
                errorMessage = result.getErrorMessage();
                continue;
            }

            TaxifoneDriverApplication.getInstance().setDisconnected(false);
            RemoteServiceResponse response = null;
            try {
                response = new Gson().fromJson(result.getBody(), RemoteServiceResponse.class);
            } catch (Exception e) {
                Log.e(TAG, "resposta invalida de " + url, e);
            }

            if (response == null) {
                return new RemoteServiceResponse(false, StringUtil.valueOrElse(result.getErrorMessage(), context.getString(R.string.remote_service_invalid_answer)));
            }

            return response;
        }

        TaxifoneDriverApplication.getInstance().setDisconnected(true);
        return new RemoteServiceResponse(false, errorMessage);
    }
}
