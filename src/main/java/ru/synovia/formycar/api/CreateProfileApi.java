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
        // The pair is added to the caller's own list, which is kept for reloadRequest and sent
        // again as it is.
        sendData.add(new BasicNameValuePair("p","android"));
        baseRequestPost(SERVER + "resource/profile/create?" + authParams(), sendData, callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        baseRequestPost(SERVER + "resource/profile/create?" + authParams(), sendData, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        CreateProfileModel createProfileModel = new CreateProfileModel();
        createProfileModel.metaDataModel = parseMetadata(result);
        try {
            createProfileModel.userId = new JSONObject(result).getJSONObject("response").getString("userId");
            callBack.onComplete((T) createProfileModel);
        } catch (JSONException e) {
            // Without "response.userId" an error reply reaches onComplete with its metadata alone,
            // for the caller to read the status; a success without it is reported as an exception.
            if (createProfileModel.metaDataModel.status != 200) callBack.onComplete((T) createProfileModel);
            else callBack.onException(new RequestException("" + e));
        }
    }
}
