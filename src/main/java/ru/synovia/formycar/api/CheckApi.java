/*
 * Checks a phone number with the profile service: request sends the URL-encoded phone with the
 * auth parameters, and parseThreade wraps only the parsed metadata in a CheckModel. The phone is
 * stored so reloadRequest can resend it.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;
import java.net.URLEncoder;

import ru.synovia.formycar.model.CheckModel;

public class CheckApi<T extends Serializable> extends BaseApi<T> {

    private String phone;

    public CheckApi(Context mContext) {
        super(mContext);
    }

    public void request(String phone, ICallBackTApi<T> callBack) {
        this.phone = phone;
        baseRequestGet(SERVER + "resource/profile/check?phone=" + URLEncoder.encode(phone) + "&"
                + authParams(), callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        request(phone, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        CheckModel model = new CheckModel();
        // The status code is not examined; the result reaches onComplete with only its metadata
        // filled in.
        model.metaData = parseMetadata(result);
        callBack.onComplete((T) model);
    }
}
