/*
 * Posts a chat message about one order to a reseller and reports only success or failure. request
 * stores its arguments, then sends resellerId and message as a JSON body to a URL built from the
 * client id and the order id. parseThreade completes with an empty string on status 200, and any
 * other status gives a RequestException carrying the code.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import com.google.gson.JsonObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;

public class SendChatApi extends BaseApi<String> {

    /**
     * These hold the last arguments, so reloadRequest can resend the same message.
     */
    private String mOrderId;
    private int mResellerId;
    private String mMessage;

    public SendChatApi(Context context) {
        super(context);
    }

    public void request(String orderId, int resellerId, String message,ICallBackTApi<String> listener) {
        mOrderId = orderId;
        mResellerId = resellerId;
        mMessage = message;
        String url = SERVER + "chat/" + getClientId()+"/"+orderId+"?"+authParams();
        JsonObject postData = new JsonObject();
        postData.addProperty("resellerId", resellerId);
        postData.addProperty("message", message);
        baseRequestPost(url, postData,listener);
    }

    @Override
    protected void parseThreade(int response_code, String stringResponse,
                                ICallBackTApi<String> listener) {
        if (response_code==200)
            listener.onComplete("");
        else
            listener.onException(new RequestException("" + response_code));
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> listener) {
        request(mOrderId,mResellerId,mMessage,listener);
    }
}
