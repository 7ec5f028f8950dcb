/*
 * Fetches one offer of a reseller and fills a GoodModel from it. request stores every argument, so
 * reloadRequest can rebuild the same URL. The currency and region come from shared preferences
 * each time the URL is built. parseThreade reads a fixed set of required fields plus an optional
 * image, and it reports any parse failure through onException.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.GoodModel;
import ru.synovia.formycar.utils.Utils;

/**
 * Loads one offer of a reseller: an article on one of its routes. A server error code such as
 * "404_05" is reported as the message.
 */
public class GoodSearchApi<T extends Serializable> extends BaseApi<GoodModel> {

    /**
     * Stored so reloadRequest can repeat the same search.
     */
    private String mNumber, mBrand;
    private int mResellerId, mRouteId;

    public GoodSearchApi(Context context) {
        super(context);
    }

    public void request(String number, String brand, int resellerId, int routeId, ICallBackTApi<GoodModel> callback) {
        mNumber = number;
        mBrand = brand;
        mResellerId = resellerId;
        mRouteId = routeId;
        // Brand, number and region are URL-encoded. Currency and region are read from preferences
        // here rather than stored, so a reload picks up any change made to them since the first
        // request.
        String url = SERVER + "goods/search?" + authParams() + "&brand=" + URLEncoder.encode(brand)
                + "&number=" + URLEncoder.encode(number) + "&resellerId=" + resellerId + "&routeId=" + routeId
                + "&clientId=" + getClientId()
                + "&currency=" + Utils.getSharedPreferences(mContext).getInt(Utils.STORAGE_FIELD_CURRENCY, 1)
                + "&region=" + URLEncoder.encode(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_REGION, ""));
        baseRequestGet(url, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<GoodModel> callback) {
        request(mNumber, mBrand, mResellerId, mRouteId, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<GoodModel> callback) {
        try {
            // Every get call below is required. Any one missing or of the wrong type throws
            // JSONException, and the whole offer then goes to onException with that message
            // instead of completing.
            JSONObject result = getResult(code, response);
            GoodModel model = new GoodModel();
            model.routeId = result.getInt("routeId");
            model.brand = result.getString("brand");
            model.number = result.getString("number");
            model.description = result.getString("description");
            model.price = result.getDouble("price");
            model.humPrice = result.getString("humPrice");
            model.availability = result.getInt("availability");
            model.humAvailability = result.getString("humAvailability");
            model.humDeadline = result.getString("humDeadline");
            model.hasDelivery = result.getBoolean("hasDelivery");
            model.humDeliveryPrice = result.getString("humDeliveryPrice");
            model.humMinimalCost = result.getString("humMinimalCost");
            model.alreadyUsedItem = result.getBoolean("alreadyUsedItem");
            model.goodsGroup = result.getString("goodsGroup");
            model.distributorDescription = result.getString("distributorDescription");
            // The currency comes as a nested object, and only its designation is kept.
            model.marketCurrencyDesignation = result.getJSONObject("marketCurrency").getString("designation");
            model.inCart = result.getBoolean("inCart");
            model.inCartCount = result.getInt("inCartCount");
            // Images are optional and only the first one is used. With no images, preview and full
            // are left as GoodModel sets them.
            JSONArray images = result.optJSONArray("images");
            if (images != null && images.length() > 0) {
                model.preview = images.getJSONObject(0).getString("preview");
                model.full = images.getJSONObject(0).getString("full");
            }
            callback.onComplete(model);
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }
}
