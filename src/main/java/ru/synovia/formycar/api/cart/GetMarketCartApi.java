/*
 * Loads the stored user's cart grouped by seller and turns each entry of the reply's "markets"
 * object into a CartMarketModel. The request adds the stored currency setting, defaulting to 1,
 * and reloadRequest repeats it since it depends only on preferences. Every field is read with a
 * throwing getter, so one missing or mistyped field ends the parse with onException and no partial
 * list is delivered.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.CartMarketModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class GetMarketCartApi extends BaseApi<ArrayList<CartMarketModel>> {

    public GetMarketCartApi(Context context) {
        super(context);
    }
    //Получение списка Market из корзины
    public void request(ICallBackTApi<ArrayList<CartMarketModel>> callBack ){
        String clientId = Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "");
        String url = SERVER + "cart/" + clientId + "?" + authParams() + "&currency=" + Utils.getSharedPreferences(mContext).getInt(Utils.STORAGE_FIELD_CURRENCY, 1);
        baseRequestGet(url, callBack);
    }
    @Override
    protected void parseThreade(int statusCode, String data, ICallBackTApi<ArrayList<CartMarketModel>> callBack) {
        final ArrayList<CartMarketModel> list = new ArrayList<CartMarketModel>();
        try {
            JSONObject json = new JSONObject(data);
            JSONObject markets = json.getJSONObject("markets");
            // "markets" is a JSON object rather than an array; its keys are used only to reach
            // each seller entry.
            Iterator<String> iterator = markets.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                JSONObject jsonObject = markets.getJSONObject(next);
                CartMarketModel model = new CartMarketModel();
                model.resellerId = jsonObject.getInt("resellerId");
                model.name = jsonObject.getString("name");
                model.count = jsonObject.getInt("count");
                model.amount = jsonObject.getInt("amount");
                // Both the top-level "currency" object and each market's own "currency" object
                // must exist, since humAmount reads the first and humMinimalCost the second; e.g.
                // "120.00" and "USD" give "120.00 USD".
                model.humAmount = jsonObject.getString("humAmount") + " " + json.getJSONObject("currency").getString("designation");
                model.minimalCost = jsonObject.getInt("minimalCost");
                model.humMinimalCost = jsonObject.getString("humMinimalCost") + " " + jsonObject.getJSONObject("currency").getString("designation");
                // isNull is true for an absent key or JSON null, so errors are read only when
                // present, each string appended to the model's errors list.
                if (!jsonObject.isNull("errors")) {
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        model.errors.add(errors.getString(i));
                    }
                }
                list.add(model);
            }
            callBack.onComplete(list);
        } catch (JSONException e) {
            Log.e(e);
            callBack.onException(new RequestException(e.getMessage()));
        }
    }
    @Override
    protected void reloadRequest(ICallBackTApi<ArrayList<CartMarketModel>> callBack) {
        request(callBack);
    }
}
