/*
 * Moves the cart held under a guest id to a client id with a body-less PUT to
 * cart/<guestId>/move/<clientId>, storing both ids so reloadRequest can repeat the move.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;

public class MoveCartApi extends BaseApi<String> {

    private String mGuestId, mClientId;
    public MoveCartApi(Context context) {
        super(context);
    }

    public void request(String guestId, String clientId , ICallBackTApi<String> callBack){
        String url = SERVER +"cart/" + guestId + "/move/" + clientId + "?"+ authParams();
        mGuestId = guestId;
        mClientId = clientId;
        baseRequestPut(url , null , callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<String> callBack) {
        if (statusCode == 200) {
            callBack.onComplete("200");
        } else {
            // Success passes "200"; failures pass status and body joined by a space, e.g. "404 "
            // followed by the body.
            callBack.onException(new RequestException(statusCode+" "+input));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callBack) {
        request(mGuestId, mClientId, callBack);
    }
}
