/*
 * Fetches a reseller's card and maps it field by field onto a MarketModel. request stores the
 * reseller id for reloadRequest. parseThreade takes the JSON object from getResult, reads the
 * required scalars and three required string arrays, then the optional fields and photos. Any
 * JSONException ends the parse and is reported through onException.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import androidx.core.util.Pair;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.MarketModel;

/**
 * Loads a reseller's card. A server error code such as "404_01" is reported as the message.
 */
public class MarketApi<T extends Serializable> extends BaseApi<MarketModel> {

    /**
     * Kept so reloadRequest asks for the same reseller again.
     */
    private int mResellerId;

    public MarketApi(Context context) {
        super(context);
    }

    public void request(int resellerId, ICallBackTApi<MarketModel> callback) {
        mResellerId = resellerId;
        baseRequestGet(SERVER + "market/" + resellerId + "?" + authParams(), callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<MarketModel> callback) {
        request(mResellerId, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<MarketModel> callback) {
        try {
            // Every get call that follows is required. If any field is missing, no model is
            // delivered and only the exception message reaches the callback.
            JSONObject result = getResult(code, response);
            MarketModel model = new MarketModel();
            model.resellerId = result.getInt("resellerId");
            model.status = result.getInt("status");
            model.name = result.getString("name");
            model.logo = result.getString("logo");
            model.avgRating = result.getDouble("avgRating");
            model.totalCount = result.getInt("totalCount");
            model.is4MCRecommended = result.getBoolean("is4MCRecommended");
            model.payType = result.getInt("payType");
            model.hasExWorks = result.getBoolean("hasExWorks");
            model.orderConditions = result.getString("orderConditions");
            model.conditions = result.getString("conditions");
            model.city = result.getString("city");
            model.street = result.getString("street");
            model.building = result.getString("building");
            model.gpsx = result.getDouble("gpsx");
            model.gpsy = result.getDouble("gpsy");
            model.workTime = result.getString("workTime");
            model.email = result.getString("email");
            // site, regDate and buysCount may be absent. The opt getters give defaults for them
            // instead of failing the whole card.
            model.site = result.optString("site");
            model.regDate = result.optString("regDate");
            model.buysCount = result.optInt("buysCount");
            // Phones, specializations and pay methods must be arrays, and their items are appended
            // to the model's lists in order.
            addStrings(result.getJSONArray("phones"), model.phones);
            addStrings(result.getJSONArray("specializations"), model.specializations);
            addStrings(result.getJSONArray("payMethods"), model.payMethods);
            JSONArray photos = result.optJSONArray("photos");
            // The null check sits in the loop condition, so a card without photos adds nothing.
            for (int i = 0; photos != null && i < photos.length(); i++)
                model.photos.add(new Pair<>(photos.getJSONObject(i).getString("preview"), photos.getJSONObject(i).getString("full")));
            callback.onComplete(model);
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }

    /**
     * Appends in array order. If it throws part way through, the items before the failure are
     * already in the list.
     */
    private void addStrings(JSONArray array, List<String> list) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
    }
}
