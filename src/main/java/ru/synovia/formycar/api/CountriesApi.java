/*
 * Looks up a country by its two-letter code and stores the id of that country's currency in shared
 * preferences. parseThreade never calls the callback, so the caller learns the result only through
 * the stored value.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class CountriesApi<T extends Serializable> extends BaseApi<T> {
    
    private String code;
    
    public CountriesApi(Context context) {
        super(context);
    }

    public void request(String code, ICallBackTApi<T> callBack) {
        this.code = code;
        // The codes value goes into the query without URL encoding.
        baseRequestGet(SERVER + "countries/alfa2?codes=" + code + "&" + authParams(), callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBck) {
        request(code, callBck);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        try {
            // Only the first entry of "result" is read, and its "currency.id" is saved.
            int id = new JSONObject(result).getJSONArray("result").getJSONObject(0).getJSONObject("currency").getInt("id");
            Utils.getSharedPreferencesEditor(mContext).putInt(Utils.STORAGE_FIELD_CURRENCY, id).commit();
        } catch (JSONException e) {
            Log.e("currency", e);
            // A missing key or empty array falls back to currency id 1, so the field is written on
            // every parsed reply; commit writes synchronously.
            Utils.getSharedPreferencesEditor(mContext).putInt(Utils.STORAGE_FIELD_CURRENCY, 1).commit();
        }
    }
}
