/*
 * Sends the login form to auth/login as a signed POST and turns the answer into an AuthLoginModel.
 * The form gains the push token and an Android flag before sending, and the same list is reused on
 * a clock-correction retry. Each of userId, token, error and error_description is copied only when
 * the response object has it, and the meta block is parsed into metaData in every case.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.AuthLoginModel;

public class AuthLoginApi<T extends Serializable> extends BaseApi<T> {

    private List<NameValuePair> mData;

    public AuthLoginApi(Context context) {
        super(context);
    }

	@Override
	public void requestPost(List<NameValuePair> data, ICallBackTApi<T> callBackApi) {
		// The caller's list is extended in place with pushId and isAndroid, so it must be mutable.
		// It is kept for retries, which send it as it is.
		mData = data;
		String url = SERVER + "auth/login?" + authParams();
        data.add(new BasicNameValuePair("pushId", FirebaseInstanceId.getInstance().getToken()));
        data.add(new BasicNameValuePair("isAndroid", "1"));
		baseRequestPost(url, data, callBackApi);
	}

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBackApi) {
        // The URL is rebuilt so authParams signs it with the corrected timestamp. mData already
        // holds pushId and isAndroid, so they are not added twice.
        baseRequestPost(SERVER + "auth/login?" + authParams(), mData, callBackApi);
    }

    @Override
    protected void parseThreade(int code, String json, ICallBackTApi<T> callBackApi) {
        AuthLoginModel authLoginModel = new AuthLoginModel();
        // Runs outside the try block because parseMetadata handles its own errors and returns a
        // model even for unreadable JSON.
        authLoginModel.metaData = parseMetadata(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing response object throws here, and the callback then gets onException
            // instead of onComplete.
            if (jsonObject.getJSONObject("response").has("userId"))
                authLoginModel.userId = jsonObject.getJSONObject("response").getString("userId");
            if (jsonObject.getJSONObject("response").has("token"))
                authLoginModel.token = jsonObject.getJSONObject("response").getString("token");
            if (jsonObject.getJSONObject("response").has("error"))
                authLoginModel.error = jsonObject.getJSONObject("response").getString("error");
            if (jsonObject.getJSONObject("response").has("error_description"))
                authLoginModel.error_description = jsonObject.getJSONObject("response").getString("error_description");
        } catch (JSONException e) {
            callBackApi.onException(new RequestException(e.getMessage()));
            return;
        }
        ((ICallBackTApi<AuthLoginModel>)callBackApi).onComplete(authLoginModel);
    }
}
