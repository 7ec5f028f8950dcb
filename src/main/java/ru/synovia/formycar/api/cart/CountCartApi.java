/*
 * Fetches the total item quantity in the current client's cart and delivers it as an Integer.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;

import trikita.log.Log;

public class CountCartApi extends BaseApi<Integer> {


    public CountCartApi(Context context) {
        super(context);
    }

    public void request(ICallBackTApi<Integer> callBack){
        // With no client id nothing is sent and the callback is never invoked, so callers must not
        // wait for a result in that case.
        if(getClientId().isEmpty()){
            return;
        }
        String url = SERVER +"cart/" + getClientId()+"/count" + "?" + authParams();
        baseRequestGet(url , callBack);
    }


    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<Integer> callBack) {

        int count = 0;
        try {
            JSONObject json = new JSONObject(input);
            // getInt throws if quantitySum is missing or not numeric, which leads to "error
            // parse"; the initial 0 is never delivered.
            count = json.getInt("quantitySum");
            callBack.onComplete(count);
        } catch (JSONException e) {
            Log.d(e);
            callBack.onException(new RequestException("error parse"));
        }

    }

    @Override
    protected void reloadRequest(ICallBackTApi<Integer> callBack) {
        request(callBack);
    }
}
