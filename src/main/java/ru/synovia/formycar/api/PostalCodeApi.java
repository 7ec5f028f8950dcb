/*
 * Resolves a latitude and longitude to a postal code, a country and a short country name, joined
 * into one string. The request Bundle is kept so reloadRequest repeats the same lookup.
 */
package ru.synovia.formycar.api;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the postal code and country of a point. Completes with "postalCode_country_alpha2",
 * for example "101000_Россия_ru".
 */
public class PostalCodeApi<T extends Serializable> extends BaseApi<T> {

    /**
     * Holds the lat and lng of the last request for reloadRequest.
     */
    private Bundle mData;

    public PostalCodeApi(Context context) {
        super(context);
    }

    @Override
    public void requestGet(Bundle data, ICallBackTApi<T> callback) {
        mData = data;
        // The coordinates are read as doubles. A missing key reads as 0.0 by Bundle's default.
        baseRequestGet(SERVER + "geo/postalCode?" + authParams() + "&lat=" + data.getDouble("lat")
                + "&lng=" + data.getDouble("lng"), callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        requestGet(mData, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        if (code != 200) {
            // A non-200 reply is reported with the code as its message.
            callback.onException(new RequestException("" + code));
            return;
        }
        try {
            JSONObject result = new JSONObject(response).getJSONObject("result");
            // postalCode, country and shortName are joined with "_". The String is cast to T, so
            // callers are expected to use T as String.
            callback.onComplete((T) (result.getString("postalCode") + "_" + result.getString("country")
                    + "_" + result.getString("shortName")));
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }
}
