/*
 * Fetches one order by id and maps the JSON reply, including its positions, into an OrderModel.
 * The id is kept so reloadRequest can repeat the request. A non-200 status is reported through
 * onException with only the status code as text, e.g. "500". A JSON failure is not reported as an
 * error: the callback completes with a new, empty OrderModel instead.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.OrderModel;

public class OrderApi extends BaseApi<OrderModel> {

    /**
     * Last requested order id, reused by reloadRequest.
     */
    private String mOrderId;

    public OrderApi(Context context) {
        super(context);
    }

    public void request(String orderId , ICallBackTApi<OrderModel> callBack){
        String url = SERVER +"order/"+orderId+ "?" + authParams() ;
        mOrderId = orderId;
        baseRequestGet(url , callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String data, final ICallBackTApi<OrderModel> callBack) {
        if(statusCode != 200){
            callBack.onException(new RequestException("" + statusCode));
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            OrderModel model = new OrderModel();
            model.id = json.getString("id");
            model.datetime = stringToDate(json.getString("datetime"));
            model.resellerId = json.getInt("resellerId");
            model.marketName = json.getString("marketName");
            model.city = json.getString("city");
            model.orderConditions = json.getString("orderConditions");
            // Rating count and average come from the nested "ratingInfo" object, which must be
            // present.
            model.ratingInfo_totalCount = json.getJSONObject("ratingInfo").getInt("totalCount");
            model.ratingInfo_avgRating = json.getJSONObject("ratingInfo").getDouble("avgRating");
            model.quantity = json.getInt("quantity");
            model.humAmount = json.getString("humAmount") + " " + json.getJSONObject("currency").getString("designation");
            model.humDeliveryPrice = json.getString("humDeliveryPrice") + " " + json.getJSONObject("currency").getString("designation");
            // getInt truncates a fractional delivery price, e.g. 99.9 becomes 99, while
            // humDeliveryPrice keeps the server's display text.
            model.deliveryPrice = json.getInt("deliveryPrice");
            model.marketLogo = json.getString("marketLogo");
            // Here "positions" is required: a missing or null value makes getJSONArray throw and
            // sends control to the catch below.
            JSONArray positions = json.getJSONArray("positions");
            for (int j = 0; j < positions.length(); j++){
                OrderModel.PositionModel posModel = new OrderModel.PositionModel();
                JSONObject jsonObject = positions.getJSONObject(j);
                posModel.id = jsonObject.getInt("id");
                posModel.brand = jsonObject.getString("brand");
                posModel.number = jsonObject.getString("number");
                posModel.description = jsonObject.getString("description");
                posModel.quantity = jsonObject.getInt("quantity");
                posModel.humPrice = jsonObject.getString("humPrice") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.humAmount = jsonObject.getString("humAmount") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.humDeadline = jsonObject.getString("humDeadline");
                posModel.humDeliveryPrice = jsonObject.getString("humDeliveryPrice") + " " + jsonObject.getJSONObject("currency").getString("designation");
                posModel.payType = jsonObject.getString("payType");
                // Only the first image is used; an images array that is present but empty throws
                // and ends the parse.
                if (!jsonObject.isNull("images")) {
                    posModel.images_full = jsonObject.getJSONArray("images").getJSONObject(0).getString("full");
                    posModel.images_preview = jsonObject.getJSONArray("images").getJSONObject(0).getString("preview");
                }
                posModel.status = jsonObject.getString("status");
                posModel.humStatus = jsonObject.getString("humStatus");

                model.positionModels.add(posModel);
            }
            callBack.onComplete(model);
        } catch (JSONException e) {
            // Any JSONException completes with a fresh OrderModel, so fields already parsed into
            // model are discarded and the caller sees onComplete rather than onException.
            callBack.onComplete(new OrderModel());
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<OrderModel> callBack) {
        request(mOrderId, callBack);
    }
}
