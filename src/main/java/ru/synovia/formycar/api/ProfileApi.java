/*
 * Fetches the signed-in user's profile and turns the JSON reply into a ProfileModel passed to the
 * callback. request reads the stored token and user id from shared preferences. It stops early
 * with an exception when the token is empty; otherwise it sends a GET whose query carries both
 * values plus the auth parameters. parseThreade parses the metadata first and then reads the
 * fields of the "response" object. reloadRequest calls request again, so it rereads the
 * preferences each time.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class ProfileApi<T extends Serializable> extends BaseApi<T> {
    public ProfileApi(Context context) {
        super(context);
    }
    public void request(ICallBackTApi<T> callback){
        // An empty or absent token means there is no session, so no network call is made and the
        // callback gets an exception with a fixed message.
        if("".equals(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_TOKEN,""))) {
            callback.onException(new RequestException("гость"));
            return;
        }
        String url = SERVER +"resource/profile?actorUserId="+
                Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID,"")
        + "&token=" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_TOKEN,"")
        + "&" + authParams();
        baseRequestGet(url, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        request(callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        ProfileModel model = new ProfileModel();
        model.metaData = parseMetadata(response);

        // Metadata is parsed before the status check so that a failing reply still reaches the
        // caller with the server's message.
        if(code != 200){
            callback.onException(new RequestException(model.metaData, model.metaData.message));
            return;
        }
        // If any required field such as id, firstName, email, phone or pushId is missing,
        // JSONException is raised and the result goes to onException.
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject responseObject = jsonObject.getJSONObject("response");
            model.id = responseObject.getInt("id");
            model.firstName = responseObject.getString("firstName");
            model.canAddArticleFeedback = responseObject.getBoolean("canAddArticleFeedback");
            model.isBannedForAddFeedback = responseObject.getBoolean("isBannedForAddFeedback");

            model.email = responseObject.getString("email");
            model.phone = responseObject.getString("phone");
            model.pushId = responseObject.getString("pushId");
            // Social links are optional: getSocSet yields null for a network instead of failing
            // the whole parse.
            model.vk_name = getSocSet(responseObject, "vk");
            model.fb_name = getSocSet(responseObject, "fb");
            model.google_name = getSocSet(responseObject, "google");
            callback.onComplete((T) model);

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
            callback.onException(new RequestException(e.getMessage()));
        }
    }

    /**
     * Returns externalResources.<network>.name, or null when either object or the name is absent;
     * for example, no "fb" key gives a null fb_name.
     */
    private String getSocSet(JSONObject jsonObject, String network){
        try {
            JSONObject external = jsonObject.getJSONObject("externalResources");
            JSONObject field = external.getJSONObject(network);
            return field.getString("name");
        } catch (JSONException e) {
            return null;
        }
    }
}
