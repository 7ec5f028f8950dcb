/*
 * Loads one reseller's section of the current client's cart, with its positions, and builds a
 * CartPositionModel from it. request saves the reseller id for reloadRequest and adds the stored
 * currency (default 1) and the URL-encoded stored region to the query. parseThreade rejects any
 * non-200 status with the raw body as message, then reads the "market" object, the section totals
 * and each entry of "positions" into PositionModel items. Required fields use throwing getters, so
 * one missing or mistyped field ends the parse with onException and nothing is delivered.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.CartPositionModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class GetPositionCartApi extends BaseApi<CartPositionModel> {
    /**
     * Last reseller id requested, reused by reloadRequest.
     */
    private int resellerId;

    public GetPositionCartApi(Context context) {
        super(context);
    }
    //Получение позиции в корзине
    public void request(int resellerId, ICallBackTApi<CartPositionModel> callBack){
        this.resellerId = resellerId;

        // The one-argument URLEncoder.encode uses the platform default charset; e.g. region "New
        // York" becomes "New+York", and an unset region is sent as an empty value.
        String url = SERVER + "cart/" + getClientId() + "/" + resellerId + "?" + authParams() + "&currency=" + Utils.getSharedPreferences(mContext).getInt(Utils.STORAGE_FIELD_CURRENCY, 1) + "&region=" + URLEncoder.encode(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_REGION, ""));
        baseRequestGet(url, callBack);
    }
    @Override
    protected void parseThreade(int statusCode, String data, ICallBackTApi<CartPositionModel> callBack) {
        // Non-200 replies skip parsing entirely and pass the raw body as the error message.
        if(statusCode != 200){
            callBack.onException(new RequestException(data));
            return;
        }
        try {
            CartPositionModel model = new CartPositionModel();
            JSONObject json = new JSONObject(data);
            JSONObject jsonObjectMarket = json.getJSONObject("market");
            model.resellerId = jsonObjectMarket.getInt("resellerId");
            model.name = jsonObjectMarket.getString("name");
            model.city = jsonObjectMarket.getString("city");
            model.deliveryPrice = jsonObjectMarket.getDouble("deliveryPrice");
            // Display prices get the market's currency designation appended after a space, e.g.
            // "350" and "USD" give "350 USD".
            model.humDeliveryPrice = jsonObjectMarket.getString("humDeliveryPrice") + " " + jsonObjectMarket.getJSONObject("currency").getString("designation");
            model.hasDelivery = jsonObjectMarket.getBoolean("hasDelivery");
            model.hasExWorks = jsonObjectMarket.getBoolean("hasExWorks");
            model.minimalCost = jsonObjectMarket.getDouble("minimalCost");
            model.humMinimalCost = jsonObjectMarket.getString("humMinimalCost") + " " + jsonObjectMarket.getJSONObject("currency").getString("designation");
            model.orderConditions = jsonObjectMarket.getString("orderConditions");
            //errors
            if(!jsonObjectMarket.isNull("errors")) {
                JSONArray errors = jsonObjectMarket.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    model.errors.add(errors.getString(i));
                }
            }
            // Section totals sit at the top level of the reply, not inside "market"; getInt
            // truncates a fractional number, e.g. 12.5 becomes 12.
            model.count = json.getInt("count");
            model.amount = json.getInt("amount");
            model.humAmount = json.getString("humAmount") + " " + json.getJSONObject("currency").getString("designation");
            model.isAdditions = json.getBoolean("isAdditions");

            JSONArray positions;
            // Absent or null positions complete with the market data and totals only, with no
            // positions added.
            if(json.isNull("positions")){
                callBack.onComplete(model);
                return;
            } else
                positions = json.getJSONArray("positions");

            for (int j = 0; j < positions.length(); j++){
                CartPositionModel.PositionModel posModel = new CartPositionModel.PositionModel();
                JSONObject jsonObject = positions.getJSONObject(j);
                posModel.id = jsonObject.getInt("id");
                posModel.brand = jsonObject.getString("brand");
                posModel.number = jsonObject.getString("number");
                posModel.distributorRouteId = jsonObject.getInt("distributorRouteId");
                posModel.description = jsonObject.getString("description");
                posModel.quantity = jsonObject.getInt("quantity");
                posModel.price = jsonObject.getDouble("price");
                posModel.humPrice = jsonObject.getString("humPrice") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.oldPrice = jsonObject.getDouble("oldPrice");
                posModel.humOldPrice = jsonObject.getString("humOldPrice") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.oldAmount = jsonObject.getDouble("oldAmount");
                posModel.humOldAmount = jsonObject.getString("humOldAmount") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.amount = jsonObject.getInt("amount");
                posModel.humAmount = jsonObject.getString("humAmount") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.orderConditions = jsonObject.getString("orderConditions");
                //images
                if (!jsonObject.isNull("images")) {
                    // Only the first image is used; an images array that is present but empty
                    // makes getJSONObject(0) throw and fails the whole parse.
                    posModel.images_full = jsonObject.getJSONArray("images").getJSONObject(0).getString("full");
                    posModel.images_preview = jsonObject.getJSONArray("images").getJSONObject(0).getString("preview");
                }
                // The bare designation is kept separately from the formatted price strings.
                posModel.currency_designation = jsonObject.getJSONObject("currency").getString("designation");
                //errors
                if (!jsonObject.isNull("errors")) {
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        posModel.errors.add(errors.getString(i));
                    }
                }

                // Deadline, availability and payment data come from the nested "good" object,
                // which every position must have.
                posModel.good_deadline = jsonObject.getJSONObject("good").getInt("deadline");
                posModel.good_humDeadline = jsonObject.getJSONObject("good").getString("humDeadline");
                posModel.good_availability = jsonObject.getJSONObject("good").getInt("availability");
                posModel.good_humAvailability = jsonObject.getJSONObject("good").getString("humAvailability");
                posModel.good_payType = jsonObject.getJSONObject("good").getInt("payType");
                posModel.good_isDistributorRetail = jsonObject.getJSONObject("good").getBoolean("isDistributorRetail");
                posModel.good_isAvailabilityTrust = jsonObject.getJSONObject("good").getBoolean("isAvailabilityTrust");

                // Positions are added in the reply's array order.
                model.positionModelList.add(posModel);
            }
            callBack.onComplete(model);

        } catch (JSONException e){
            Log.e(e);
            callBack.onException(new RequestException(e.getMessage()));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<CartPositionModel> callBack) {
        request(resellerId, callBack);
    }
}
