package ru.synovia.formycar.api;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.model.MetaDataModel;

/**
 * Confirms a phone for the signed-in user in two steps: the phone alone asks for an SMS password,
 * the phone with that password confirms it. An empty message means success.
 */
public class PhoneConfirmApi extends BaseApi<MetaDataModel> {

    private String mPhone, mPassword;

    public PhoneConfirmApi(Context context) {
        super(context);
    }

    public void request(String phone, ICallBackTApi<MetaDataModel> callback) {
        // The SMS Retriever is started before the request goes out, so the SMS is not missed.
        SmsRetriever.getClient(mContext).startSmsRetriever();
        request(phone, null, callback);
    }

    public void request(String phone, String password, ICallBackTApi<MetaDataModel> callback) {
        mPhone = phone;
        mPassword = password;
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("actorUserId", getClientId()));
        data.add(new BasicNameValuePair("token", getToken()));
        data.add(new BasicNameValuePair("phone", phone));
        if (password != null)
            data.add(new BasicNameValuePair("password", password));
        data.add(new BasicNameValuePair("p", "android"));
        baseRequestPost(SERVER + "resource/profile/phoneConfirm?" + authParams(), data, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<MetaDataModel> callback) {
        request(mPhone, mPassword, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<MetaDataModel> callback) {
        MetaDataModel model = parseMetadata(response);
        // A failure without a message must not read as success.
        if (model.status != 200 && model.message.isEmpty())
            model.message = "Ошибка " + code;
        callback.onComplete(model);
    }
}
