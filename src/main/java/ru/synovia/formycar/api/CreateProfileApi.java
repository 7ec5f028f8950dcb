package ru.synovia.formycar.api;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.CreateProfileModel;

public class CreateProfileApi<T extends Serializable> extends BaseApi<T> {

    private List<NameValuePair> sendData;

    public CreateProfileApi(Context context) {
        super(context);
    }

    @Override
    public void requestPost(List<NameValuePair> sendData, ICallBackTApi<T> callBack) {

        // The retriever is started before the request is sent. The request does not wait for it
        // and is sent even if the retriever fails to start.
        Task<Void> task = SmsRetriever.getClient(mContext).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // SMS Retriever API успешно запущен.
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // API SMS Retriever не удалось запустить.
            }
        });

        this.sendData = sendData;
        // The pair is added to the caller's own list. Because that same list is kept for
        // reloadRequest, each reload appends another "p" pair.
        sendData.add(new BasicNameValuePair("p","android"));
        baseRequestPost(SERVER + "resource/profile/create?" + authParams(), sendData, callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        requestPost(sendData, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        CreateProfileModel createProfileModel = new CreateProfileModel();
        createProfileModel.metaDataModel = parseMetadata(result);
        try {
            createProfileModel.userId = new JSONObject(result).getJSONObject("response").getString("userId");
            callBack.onComplete((T) createProfileModel);
        } catch (JSONException e) {
            // When "response.userId" is missing, onComplete receives the model with metadata only,
            // and onException then fires as well. Callers see both callbacks.
            callBack.onComplete((T) createProfileModel);
            callBack.onException(new RequestException("" + e));
        }
    }
}
