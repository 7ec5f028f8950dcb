/*
 * Fetches feedback data for one part, identified by brand and number, and maps a 200 reply onto
 * FeedbackArticleModel with Gson. Brand and number are stored so reloadRequest can rebuild the
 * query.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.google.gson.Gson;

import java.net.URLEncoder;

import ru.synovia.formycar.model.FeedbackArticleModel;

public class FeedbackArticleApi extends BaseApi<FeedbackArticleModel> {

    private String brand, number;

    public FeedbackArticleApi(Context context) {
        super(context);
    }

    public void request(String brand, String number, ICallBackTApi<FeedbackArticleModel> callBack) {
        this.brand = brand;
        this.number = number;
        baseRequestGet(SERVER + "feedback/article?" + authParams() +
                        "&brand=" + URLEncoder.encode(brand) +
                        "&number=" + URLEncoder.encode(number),
                    callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<FeedbackArticleModel> callBack) {
        request(brand, number, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<FeedbackArticleModel> callBack) {
        // Any other status is reported with the bare code, e.g. "403", and the body is ignored.
        if(code==200) callBack.onComplete(new Gson().fromJson(result, FeedbackArticleModel.class));
        else callBack.onException(new RequestException("" + code));
    }
}
