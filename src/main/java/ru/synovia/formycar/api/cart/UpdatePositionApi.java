/*
 * Sets the quantity of one cart position by sending a PUT with a JSON quantity field to that
 * position's URL. parseThreade completes with an empty string on status 200. Any other status
 * fails with a RequestException carrying the response body rather than the status code.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import com.google.gson.JsonObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;

public class UpdatePositionApi extends BaseApi<String> {

    public UpdatePositionApi(Context context) {
        super(context);
    }

    public void request(int positionID, int quantity,ICallBackTApi<String> listener) {
        String url = SERVER + "cart/" + getClientId()+"/pos/"+positionID+"?"+authParams();
        JsonObject postData = new JsonObject();
        postData.addProperty("quantity", quantity);

        baseRequestPut(url, postData,listener);
    }

    @Override
    protected void parseThreade(int response_code, String stringResponse,
                                ICallBackTApi<String> listener) {

        if (response_code==200)
            listener.onComplete("");
        else
            listener.onException(new RequestException(stringResponse));
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> listener) {

    }
}
