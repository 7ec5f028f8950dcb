/*
 * Sends a GET to a fixed address and always hands back the status code and body joined by a space;
 * reloadRequest does nothing.
 */
package ru.synovia.formycar.api;

import android.content.Context;

public class CleareProfilesApi extends BaseApi<String>{

    public CleareProfilesApi(Context context) {
        super(context);
    }

    public void request(ICallBackTApi<String> callBack){
        baseRequestGet("http://test-app.example/resource/profile/clear", callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<String> callBack) {
        // Error codes also arrive through onComplete, e.g. a 500 reply gives "500 " followed by
        // the body.
        callBack.onComplete(code + " " + result);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callBck) {}
}
