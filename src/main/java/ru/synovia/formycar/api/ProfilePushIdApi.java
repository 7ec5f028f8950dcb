/*
 * Registers, overwrites or clears the device's push id on the server through one POST endpoint.
 * Each of the three request methods stores its kind in typeRequest and saves its arguments, so
 * reloadRequest can replay the latest call with the same values. The add and rewrite forms differ
 * only in the force flag, "0" versus "1". The clear form sends an empty actorUserId and no force
 * field. parseThreade returns the parsed metadata on a 200 code and otherwise wraps it in a
 * RequestException.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.model.MetaDataModel;

public class ProfilePushIdApi<T extends Serializable> extends BaseApi<T> {
    private static final int ADD_TOKEN  = 1;
    private static final int REWR_TOKEN = 2;
    private static final int CLEARE_TOKEN = 3;
    /**
     * Holds ADD_TOKEN, REWR_TOKEN or CLEARE_TOKEN for the most recent call. It stays 0 until a
     * call is made, and then no case in reloadRequest matches, so it sends nothing.
     */
    private int typeRequest;
    private String mToken;
    private String mUserId;

    public ProfilePushIdApi(Context context) {
        super(context);
    }
    public void requestAddToken(String userId, String token, ICallBackTApi<T> callback){
        typeRequest = ADD_TOKEN;
        mUserId = userId;
        mToken = token;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("actorUserId", userId));
        params.add(new BasicNameValuePair("pushId", token));
        params.add(new BasicNameValuePair("force", "0"));
        params.add(new BasicNameValuePair("isAndroid", "1"));

        baseRequestPost(SERVER + "resource/profile/pushId" + "?" + authParams(), params, callback);
    }
    public void requestRewriteToken(String userId, String token, ICallBackTApi<T> callback){
        typeRequest = REWR_TOKEN;
        mUserId = userId;
        mToken = token;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("actorUserId", userId));
        params.add(new BasicNameValuePair("pushId", token));
        params.add(new BasicNameValuePair("force", "1"));
        params.add(new BasicNameValuePair("isAndroid", "1"));

        baseRequestPost(SERVER + "resource/profile/pushId" + "?" + authParams(), params, callback);
    }
    /**
     * mUserId is left as it was, because the clear request does not send a user id.
     */
    public void requestCleareToken(String token, ICallBackTApi<T> callback){
        typeRequest = CLEARE_TOKEN;
        mToken = token;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("actorUserId", ""));
        params.add(new BasicNameValuePair("pushId", token));
        params.add(new BasicNameValuePair("isAndroid", "1"));

        baseRequestPost(SERVER + "resource/profile/pushId" + "?" + authParams(), params, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        switch (typeRequest) {
            case ADD_TOKEN:
                requestAddToken(mUserId, mToken, callback);
                break;
            case REWR_TOKEN:
                requestRewriteToken(mUserId, mToken, callback);
                break;
            case CLEARE_TOKEN:
                requestCleareToken(mToken, callback);
                break;
        }
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        // On success the callback receives this metadata model itself, cast to T, so callers must
        // pick a T that MetaDataModel fits.
        MetaDataModel model = parseMetadata(response);
        if(code != 200){
            callback.onException(new RequestException(model, model.message));
            return;
        }
        callback.onComplete((T) model);
    }
}
