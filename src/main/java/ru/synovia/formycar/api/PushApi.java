/*
 * Sends a POST with no body fields to push/<id> and reports only whether the status code was 200.
 * The id is saved so reloadRequest can resend the same call. On success onComplete gets null; on
 * failure the callback gets an exception with an empty message.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.List;

public class PushApi<T extends Serializable> extends BaseApi<T> {


    private String mId;
    public PushApi(Context context) {
        super(context);
    }
    public  void request(String id, ICallBackTApi<T> callback){
        mId = id;
        baseRequestPost(SERVER + "push/" + id + "?" + authParams(), (List<NameValuePair>) null, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        request(mId, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        if(code != 200)
            callback.onException(new RequestException(""));
        else
            callback.onComplete(null);
    }
}
