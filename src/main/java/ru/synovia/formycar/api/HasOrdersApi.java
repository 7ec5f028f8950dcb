/*
 * Asks whether the signed-in user has orders with a reseller and completes with the server's
 * boolean.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells whether the user has ordered from the reseller, which lets them write a review.
 */
public class HasOrdersApi extends BaseApi<Boolean> {

    private int mResellerId;

    public HasOrdersApi(Context context) {
        super(context);
    }

    public void request(int resellerId, ICallBackTApi<Boolean> callback) {
        mResellerId = resellerId;
        // The client id goes as userId and the reseller id goes in the path.
        baseRequestGet(SERVER + "market/" + resellerId + "/hasOrders?" + authParams() + "&userId=" + getClientId(), callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<Boolean> callback) {
        request(mResellerId, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<Boolean> callback) {
        // A non-200 reply is reported with the code as its message.
        if (code != 200) {
            callback.onException(new RequestException("" + code));
            return;
        }
        try {
            // A missing or non-boolean "result" throws JSONException and is reported through
            // onException.
            callback.onComplete(new JSONObject(response).getBoolean("result"));
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }
}
