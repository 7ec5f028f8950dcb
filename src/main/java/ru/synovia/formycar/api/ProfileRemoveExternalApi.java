/*
 * Unlinks a social network account from the profile by posting the stored user id and token with
 * the network name as "source". The server's reply text goes to onComplete unchanged whatever the
 * status, and no error path is taken here.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.utils.Utils;

public class ProfileRemoveExternalApi extends BaseApi<String> {
    public ProfileRemoveExternalApi(Context context) {
        super(context);
    }

    public void request(String socnetwork, ICallBackTApi<String> callback){
        String url = SERVER +"resource/profile/removeExternal" + "?" + authParams();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("actorUserId", Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID,"")));
        params.add(new BasicNameValuePair("token", Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_TOKEN, "")));
        params.add(new BasicNameValuePair("source", socnetwork));
        baseRequestPost(url, params, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callback) {
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<String> callback) {
        // The status code is not checked, so callers must read the reply text themselves to tell
        // success from failure.
        callback.onComplete(response);
    }
}
