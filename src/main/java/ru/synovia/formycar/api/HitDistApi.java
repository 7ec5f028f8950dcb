/*
 * Posts a view of an article in a reseller's offer and completes with the count that the server
 * returns. request keeps its arguments so reloadRequest can post the same hit again.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts a view of the reseller's offer of an article. Completes with the total count.
 */
public class HitDistApi<T extends Serializable> extends BaseApi<Integer> {

    private int mResellerId;
    private String mBrand, mNumber;

    public HitDistApi(Context context) {
        super(context);
    }

    public void request(int resellerId, String brand, String number, ICallBackTApi<Integer> callback) {
        mResellerId = resellerId;
        mBrand = brand;
        mNumber = number;
        // The body carries brand, number and client id as a Gson object; the reseller id goes in
        // the path.
        JsonObject json = new JsonObject();
        json.addProperty("brand", brand);
        json.addProperty("number", number);
        json.addProperty("clientId", getClientId());
        baseRequestPost(SERVER + "market/" + resellerId + "/hit?" + authParams(), json, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<Integer> callback) {
        request(mResellerId, mBrand, mNumber, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<Integer> callback) {
        try {
            // A non-200 code is thrown as a JSONException, so the single catch reports it with the
            // code as its message.
            if (code != 200)
                throw new JSONException("" + code);
            // Fails into onException if "result" is missing or is not an integer.
            callback.onComplete(new JSONObject(response).getInt("result"));
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }
}
