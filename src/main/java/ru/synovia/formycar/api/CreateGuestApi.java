/*
 * Creates a guest account by POSTing caller-supplied form pairs and reads the new user id from the
 * reply. The pairs are stored so reloadRequest can post them again, and metadata is parsed before
 * the id so it can travel with an error.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.CreateGuestModel;

public class CreateGuestApi<T extends Serializable> extends BaseApi<T> {

    /**
     * Form pairs of the last request; reloadRequest posts this same list instance again.
     */
    private List<NameValuePair> sendData;

    public CreateGuestApi(Context context) {
        super(context);
    }

    @Override
    public void requestPost(List<NameValuePair> sendData, ICallBackTApi<T> callBack) {
        this.sendData = sendData;
        baseRequestPost(SERVER + "resource/guest/create?" + authParams(), sendData, callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        requestPost(sendData, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        CreateGuestModel createGuestModel = new CreateGuestModel();
        // Parsed before the user id so the exception below can carry it.
        createGuestModel.metaDataModel = parseMetadata(result);
        try {
            createGuestModel.userId = new JSONObject(result).getJSONObject("response").getString("userId");
            callBack.onComplete((T) createGuestModel);
        } catch (JSONException e) {
            // A reply without "response.userId" is reported as an exception holding the parsed
            // metadata and the JSON exception text.
            callBack.onException(new RequestException(createGuestModel.metaDataModel, "" + e));
        }
    }

}
