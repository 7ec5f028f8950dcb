/*
 * Posts a caller-built JSON body to the cart endpoint to add an item, keeping that body so
 * reloadRequest can resend it unchanged.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import com.google.gson.JsonObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.AddCartModel;

public class AddCartApi extends BaseApi<AddCartModel> {

    private JsonObject mJson;

    public AddCartApi(Context context) {
        super(context);
    }

    public void request(JsonObject json , ICallBackTApi<AddCartModel> callBack){
        String url = SERVER +"cart" + "?" + authParams() ;
        mJson = json;
        baseRequestPost(url , json , callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<AddCartModel> callBack) {

        // Success is detected by substring, not status: a body containing "positionId" completes
        // with null, otherwise "404_09" maps to the stock-shortage message and anything else to a
        // generic error. The "positionId" check runs first, so a body with both counts as success.
        if (input.contains("positionId")) {
            callBack.onComplete(null);
        } else if (input.contains("404_09")){
            callBack.onException(new RequestException("У поставщика не хватает наличия для заказа указанного количества с учетом возможного наличия этого же товара в корзине"));
        } else {
            callBack.onException(new RequestException("Произошла ошибка"));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<AddCartModel> callBack) {
        request(mJson , callBack);
    }
}
