/*
 * Posts a caller-built JSON body to the order endpoint to place an order, keeping the body so
 * reloadRequest can resend it. Status 200 completes with an empty string and the body is ignored;
 * any other status passes the raw body as the error message.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import com.google.gson.JsonObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;

/**
 * Создание заказа
 */
public class MakeOrderApi extends BaseApi<String> {

    private JsonObject mJson;
    public MakeOrderApi(Context context) {
        super(context);
    }

    public void request(JsonObject json , ICallBackTApi<String> callBack){
        String url = SERVER +"order" + "?" + authParams() ;
        mJson = json;
        baseRequestPost(url , json , callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<String> callBack) {
        if (statusCode == 200) {
            callBack.onComplete("");
        } else {
            callBack.onException(new RequestException(input));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callBack) {
        request(mJson , callBack);
    }
}
