/*
 * Posts an account-restore request and returns a RestoreModel that holds only the reply's
 * metadata. requestPost first starts the Play services SMS Retriever client. It then appends
 * p=android to the caller's list, keeps that list for reloadRequest, and posts it. parseThreade
 * calls onComplete for every status code, so callers must check the metadata themselves.
 */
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

import ru.synovia.formycar.model.RestoreModel;

public class RestoreApi<T extends Serializable> extends BaseApi<T> {

    private List<NameValuePair> mSendData;

    public RestoreApi(Context context) {
        super(context);
    }
    @Override
    public void requestPost(List<NameValuePair> sendData, ICallBackTApi<T> callback){

        // Starting the retriever returns a Task and does not block, so the request goes out at
        // once whether or not the start succeeds.
        Task<Void> task = SmsRetriever.getClient(mContext).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) { }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) { }
        });

        mSendData = sendData;
        // The caller's list is changed in place and must be mutable.
        sendData.add(new BasicNameValuePair("p", "android"));

        String url = SERVER + "resource/profile" + "/restore" + "?" + authParams();
        baseRequestPost(url, sendData, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        // Resends the stored list as it is: p=android is already in it from the first call, so it
        // is not added again.
        baseRequestPost(SERVER + "resource/profile" + "/restore" + "?" + authParams(), mSendData, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        RestoreModel model = new RestoreModel();
        model.metaData = parseMetadata(response);
        callback.onComplete((T)model);
    }
}
