/*
 * Searches parts by description text: request sends the URL-encoded text with the region and user
 * id from shared preferences, and parseThreade turns "results" into FirstStepModel items that
 * share one currency designation and may carry a minimum price. The text is kept so reloadRequest
 * can repeat the search.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.FirstStepModel;
import ru.synovia.formycar.utils.Utils;

public class DescSearchApi<T extends Serializable> extends BaseApi<T> {


    /**
     * Last search text, used only by reloadRequest.
     */
    private String text;

    public DescSearchApi(Context context) {
        super(context);
    }

    public void request(String text, ICallBackTApi<T> callBack) {
        this.text = text;
        baseRequestGet(SERVER + "descriptions/search?" + authParams() +
                        "&text=" + URLEncoder.encode(text) +
                        "&region=" + URLEncoder.encode(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_REGION, "")) +
                        "&priceType=1&count=30&currency=1" +
                        "&clientId=" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, ""),
                callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        request(text, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        try {
            List<FirstStepModel> firstStepModels = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);
            // This check runs before "currency" is read, so a reply with null or absent "results"
            // gives an empty list even without a currency.
            if (jsonObject.isNull("results")) {
                callBack.onComplete((T) firstStepModels);
                return;
            }
            // Read once and copied into every item; when results are present, a missing "currency"
            // fails the whole reply.
            String designation = jsonObject.getJSONObject("currency").getString("designation");
            JSONArray resultsArray = jsonObject.getJSONArray("results");
            for (int i = 0; i < resultsArray.length(); i++) {
                FirstStepModel firstStepModel = new FirstStepModel();
                firstStepModel.brand = resultsArray.getJSONObject(i).getString("brand");
                firstStepModel.number = resultsArray.getJSONObject(i).getString("number");
                firstStepModel.description = resultsArray.getJSONObject(i).getString("description");
                firstStepModel.designation = designation;
                // "humMinPrice" is optional and left unset when the key is absent.
                if (resultsArray.getJSONObject(i).has("humMinPrice")) {
                    firstStepModel.humMinPrice = resultsArray.getJSONObject(i).getString("humMinPrice");
                }
                // Image data is optional; without "image", preview and full stay unset.
                if (!resultsArray.getJSONObject(i).isNull("image")) {
                    firstStepModel.preview = resultsArray.getJSONObject(i).getJSONObject("image").getString("preview");
                    firstStepModel.full = resultsArray.getJSONObject(i).getJSONObject("image").getString("full");
                }
                firstStepModels.add(firstStepModel);
            }
            callBack.onComplete((T) firstStepModels);
        } catch (JSONException e) {
            // A single item missing brand, number or description drops the whole list and reports
            // the parse message.
            callBack.onException(new RequestException(e.getMessage()));
        }
    }
}
