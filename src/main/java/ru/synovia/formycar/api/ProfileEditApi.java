/*
 * Posts profile edits. The caller's name-value pairs gain the stored token and user id, are kept
 * in mData for reloadRequest, and are sent to the edit endpoint. Success is judged only by whether
 * the reply text contains "200". In that case the callback gets an empty string; otherwise the
 * whole reply becomes the exception message.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.util.List;

import ru.synovia.formycar.utils.Utils;

public class ProfileEditApi extends BaseApi<String> {

    private List<NameValuePair> mData;

    public ProfileEditApi(Context context) {
        super(context);
    }

    /**
     * The caller's list is changed in place, so it must be mutable.
     */
    public void request(List<NameValuePair> data, ICallBackTApi<String> callback) {
        data.add(new BasicNameValuePair("token", Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_TOKEN, "")));
        data.add(new BasicNameValuePair("actorUserId", Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "")));
        mData = data;
        String url = SERVER + "resource/profile/edit" + "?" + authParams();
        baseRequestPost(url, data, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<String> callback) {
        if(response.contains("200")){
            callback.onComplete("");
        }else {
            callback.onException(new RequestException(response));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callback) {
        request(mData, callback);
    }
}
