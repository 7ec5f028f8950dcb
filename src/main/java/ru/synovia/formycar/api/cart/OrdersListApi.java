/*
 * Fetches one page of the client's orders and turns the JSON reply into MyOrdersModel objects.
 * request builds a GET URL with skip as the offset and STEP as the limit, and keeps skip. The
 * inherited GET helper then passes the status and body to parseThreade, which gives the listener
 * either the parsed list or a RequestException. reloadRequest repeats the last page.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.MyOrdersModel;

public class OrdersListApi extends BaseApi<ArrayList<MyOrdersModel>> {
    /**
     * Sent as the limit, so skip=20 asks for ...?skip=20&limit=10.
     */
    public static final int STEP = 10;
    /**
     * Kept so that reloadRequest can ask for the same page again.
     */
    private int mSkip;

    public OrdersListApi(Context context) {
        super(context);
    }

    public void request(int skip, ICallBackTApi<ArrayList<MyOrdersModel>> listener) {
        this.mSkip = skip;
        String url = SERVER + "order/list/" + getClientId()+"?skip="+skip+"&limit="+STEP+"&"+authParams();
        baseRequestGet(url, listener);
    }

    @Override
    protected void parseThreade(int response_code, String stringResponse,
                                ICallBackTApi<ArrayList<MyOrdersModel>> listener) {
        if (response_code != 200) {
            listener.onException(new RequestException("" + response_code));
            return;
        }

        try {
            JSONObject jsonRootObject = new JSONObject(stringResponse);

            JSONArray items = jsonRootObject.getJSONArray("orders");

            ArrayList<MyOrdersModel> listItems = new ArrayList<>();

            // A missing key or wrong type in any entry throws JSONException, so the whole page
            // fails and no partial list is delivered. An empty orders array completes with an
            // empty list.
            for (int i = 0; i < items.length(); i++) {
                MyOrdersModel order = new MyOrdersModel();
                order.id = items.getJSONObject(i).getString("id");
                order.datetime = stringToDate(items.getJSONObject(i).getString("datetime"));
                order.resellerId = items.getJSONObject(i).getInt("resellerId");
                order.marketName = items.getJSONObject(i).getString("marketName");
                order.humAmount = items.getJSONObject(i).getString("humAmount");
                order.currency_designation = items.getJSONObject(i).getJSONObject("currency").getString("designation");

                listItems.add(order);
            }
            listener.onComplete(listItems);
        } catch (JSONException e) {
            listener.onException(new RequestException(e.getMessage()));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<ArrayList<MyOrdersModel>> listener) {
        request(mSkip, listener);
    }

}
