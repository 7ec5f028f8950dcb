/*
 * Fetches a page of the user's pushes and turns it into a flat list for display. request stores
 * the skip, so reloadRequest can ask for the same page again. parseThreade formats each push time
 * into a day and a clock time, and it inserts a header row whenever the day changes from the
 * previous push.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.PushModel;

/**
 * Loads one page of the user's pushes, newest first. A date row (only date set) goes before the
 * pushes of each day.
 */
public class GetPushApi extends BaseApi<ArrayList<PushModel>> {

    /**
     * Kept so that reloadRequest repeats the same page.
     */
    private int mSkip;

    public GetPushApi(Context context) {
        super(context);
    }

    public void request(int skip, ICallBackTApi<ArrayList<PushModel>> callback) {
        mSkip = skip;
        // Pages are 30 items long, so the second page is asked for with skip=30.
        baseRequestGet(SERVER + "push/list/" + getClientId() + "?skip=" + skip + "&limit=30&" + authParams(), callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<ArrayList<PushModel>> callback) {
        request(mSkip, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<ArrayList<PushModel>> callback) {
        // A non-200 reply becomes an exception whose message is just the code, for example "500".
        if (code != 200) {
            callback.onException(new RequestException("" + code));
            return;
        }
        try {
            JSONArray pushes = new JSONObject(response).getJSONArray("pushes");
            ArrayList<PushModel> list = new ArrayList<>();
            // Starts as null, so the first push of every page gets a header. It is local to the
            // call, so a day split across two pages gets a header on each page.
            String lastDate = null;
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject item = pushes.getJSONObject(i);
                Date sendTime = stringToDate(item.getString("sendTime"));
                // The month name follows the device's default locale.
                String date = new SimpleDateFormat("d MMMM yyyy").format(sendTime);
                if (!date.equals(lastDate)) {
                    PushModel header = new PushModel();
                    header.date = date;
                    list.add(header);
                    lastDate = date;
                }
                PushModel push = new PushModel();
                push.sender = item.getString("sender");
                push.message = item.getString("message");
                // Push rows keep only hour and minute, because the header row already holds the
                // day.
                push.sendTime = new SimpleDateFormat("HH:mm").format(sendTime);
                list.add(push);
            }
            callback.onComplete(list);
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }
}
