/*
 * Sends a social-network access token to the server's auth/socialdirectapp endpoint as a GET query
 * and turns the JSON reply into an AuthSocialModel. requestGet builds the full URL from SERVER,
 * authParams() and packParametersToString, stores it in the url field and passes it to
 * baseRequestGet. reloadRequest resends that stored URL, so it is meaningful only after requestGet
 * has run. parseThreade copies the optional fields of the reply's "response" object into the model
 * and hands it to the callback.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.AuthSocialModel;

/**
 * Метод альтернативной авторизации
 * access_token	string
 * source	string Псевдоним соцсети
 * client_id	string
 * guestId или actorUserId	id для отождествления
 */
public class SocialDirectApi<T extends Serializable> extends BaseApi<T> {

    /**
     * Last URL built by requestGet, kept so reloadRequest repeats exactly the same request; null
     * until requestGet runs.
     */
    private String url;

    public SocialDirectApi(Context context){
        super(context);
    }

    /**
     * Same four parameters as packParametersToString, as name-value pairs; the last pair's name is
     * guestId or actorUserId depending on isGuestId, while its value is always getClientId().
     * Arrays.asList gives a fixed-size list.
     */
    public List<NameValuePair> packParametersToList(String token, String source, boolean isGuestId){
        return Arrays.asList(
                new BasicNameValuePair("access_token", token),
                new BasicNameValuePair("source", source),
                new BasicNameValuePair("client_id", "4mycar"),
                new BasicNameValuePair(isGuestId ? "guestId" : "actorUserId", getClientId())
        );
    }

    /**
     * Values go into the query as given, with no URL-encoding; e.g. token "abc", source "vk" and
     * isGuestId true give "access_token=abc&source=vk&client_id=4mycar&guestId=" followed by the
     * client id.
     */
    public String packParametersToString(String token, String source, boolean isGuestId){
        return String.format("access_token=%s&source=%s&client_id=4mycar&%s=%s",
                token,
                source,
                isGuestId ? "guestId" : "actorUserId",
                getClientId()
        );
    }

    public void requestGet(String token, String source, boolean isGuestId, ICallBackTApi<T> callBack){
        url = SERVER + "auth/socialdirectapp" + "?" + authParams() + "&" + packParametersToString(token, source, isGuestId);
        baseRequestGet(url , callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        baseRequestGet(url, callBack);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<T> callBack) {
            final AuthSocialModel authSocialModel = new AuthSocialModel();
            authSocialModel.metaData = parseMetadata(input);
            try {
                JSONObject authJson = new JSONObject(input);
                // Each field is copied only when its key exists, so absent keys leave the model's
                // defaults; a missing "response" object throws JSONException, handled below.
                if (authJson.getJSONObject("response").has("userId")) {
                    authSocialModel.userId = authJson.getJSONObject("response").getString("userId");
                }

                if (authJson.getJSONObject("response").has("password")) {
                    authSocialModel.password = authJson.getJSONObject("response").getString("password");
                }

                if (authJson.getJSONObject("response").has("error")) {
                    authSocialModel.error = authJson.getJSONObject("response").getString("error");
                }

                if (authJson.getJSONObject("response").has("error_description")) {
                    authSocialModel.error_description = authJson.getJSONObject("response").getString("error_description");
                }

            } catch (JSONException je) {
                // Malformed JSON ends with onException and an early return, so onComplete is not
                // called for that reply.
                callBack.onException(new RequestException(je.getMessage()));
                return;
            }
            // Unchecked cast: the model is delivered as T, so callers must use a T that
            // AuthSocialModel satisfies.
            callBack.onComplete((T) authSocialModel);
    }


}
