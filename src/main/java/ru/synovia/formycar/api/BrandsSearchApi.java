/*
 * Searches parts by number: request builds a GET query from the number plus the region and user id
 * read from shared preferences, and parseThreade turns the JSON "results" array into a list of
 * FirstStepModel handed back as T. The number is kept in a field so reloadRequest can rebuild the
 * same query.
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

public class BrandsSearchApi<T extends Serializable> extends BaseApi<T> {


    /**
     * Last searched number, kept only so reloadRequest can repeat the request.
     */
    private String number;

    public BrandsSearchApi(Context context) {
        super(context);
    }

    public void request(String number, ICallBackTApi<T> callBack) {
        this.number = number;
        // Region and client id are read at call time and default to empty strings; the client id
        // goes into the query without URL encoding.
        baseRequestGet(SERVER + "brands/search?" + authParams() +
                        "&number=" + URLEncoder.encode(number) +
                        "&region=" + URLEncoder.encode(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_REGION, "")) +
                        "&priceType=1&count=30&currency=1" +
                        "&clientId=" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, ""),
                callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        request(number, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        try {
            List<FirstStepModel> firstStepModels = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);
            // A missing or null "results" key yields an empty list instead of an error.
            if (jsonObject.isNull("results")) {
                // The cast is unchecked, so T must be a List type; a mismatch only surfaces where
                // the callback uses the value.
                callBack.onComplete((T) firstStepModels);
                return;
            }
            JSONArray resultsArray = jsonObject.getJSONArray("results");
            for (int i = 0; i < resultsArray.length(); i++) {
                FirstStepModel firstStepModel = new FirstStepModel();
                firstStepModel.brand = resultsArray.getJSONObject(i).getString("brand");
                firstStepModel.number = resultsArray.getJSONObject(i).getString("number");
                firstStepModel.brandsInGroup = resultsArray.getJSONObject(i).getString("brandsInGroup");
                firstStepModel.description = resultsArray.getJSONObject(i).getString("description");
                // Image data is optional; when "image" is absent or null, preview and full stay
                // unset.
                if (!resultsArray.getJSONObject(i).isNull("image")) {
                    firstStepModel.preview = resultsArray.getJSONObject(i).getJSONObject("image").getString("preview");
                    firstStepModel.full = resultsArray.getJSONObject(i).getJSONObject("image").getString("full");
                }
                firstStepModels.add(firstStepModel);
            }
            callBack.onComplete((T) firstStepModels);
        } catch (JSONException e) {
            // A single item missing brand, number, brandsInGroup or description drops the whole
            // list and reports the parse message instead.
            callBack.onException(new RequestException(e.getMessage()));
        }
    }

}
