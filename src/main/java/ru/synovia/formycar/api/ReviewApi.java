/*
 * Reads, creates and updates a user's review of one market reseller. Each of the three request
 * methods stores its arguments and a type code (1 get, 2 post, 3 put) in fields. reloadRequest
 * replays the call from these fields, and parseThreade uses the same code to choose how to read
 * the reply. Post and put send a JSON body with userId, rating and note, and treat an empty reply
 * as success. Get parses a "result" object into a ReviewModel and reformats its date with
 * convertDate.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.ReviewModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class ReviewApi<T extends Serializable> extends BaseApi<T> {
    public ReviewApi(Context context) {
        super(context);
    }

    private int mResellerId;
    private int mRating;
    private String mNote;
    /**
     * This is 0 until a request is made. Both reloadRequest and parseThreade branch on it, so it
     * is set before each network call.
     */
    private int type = 0;

    public void requestGet(int resellerId, ICallBackTApi<T> callback){
        mResellerId = resellerId;
        type = 1;
        // getClientId is inherited. The URL takes the form
        // market/<resellerId>/review?<auth>&userId=<id>.
        String url = SERVER + "market/" + resellerId + "/review" + "?" + authParams()
                + "&userId=" + getClientId();
        baseRequestGet(url, callback);
    }

    public void requestPost(int resellerId, int rating, String note, ICallBackTApi<T> callback){
        mResellerId = resellerId;
        mRating = rating;
        mNote = note;
        type = 2;
        String url = SERVER + "market/" + resellerId + "/review?" + authParams();
        // The user id is read from the "userId" preference key and parsed with Integer.valueOf. An
        // empty or non-numeric stored value throws NumberFormatException here, before any request
        // is sent.
        String clientId = Utils.getSharedPreferences(mContext).getString("userId","");

        JsonObject json = new JsonObject();
        json.addProperty("userId", Integer.valueOf(clientId));
        json.addProperty("rating", Integer.valueOf(rating));
        json.addProperty("note", note);
        baseRequestPost(url, json, callback);
    }
    public void requestPut(int resellerId, int rating, String note, ICallBackTApi<T> callback){
        mResellerId = resellerId;
        mRating = rating;
        mNote = note;
        type = 3;
        String url = SERVER + "market/" + resellerId + "/review?" + authParams();
        // Same body as the post; only the HTTP method differs.
        String clientId = Utils.getSharedPreferences(mContext).getString("userId","");
        JsonObject json = new JsonObject();
        json.addProperty("userId", Integer.valueOf(clientId));
        json.addProperty("rating", Integer.valueOf(rating));
        json.addProperty("note", note);
        baseRequestPut(url, json, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        if(type == 1)
            requestGet(mResellerId, callback);
        if(type == 2)
            requestPost(mResellerId, mRating, mNote, callback);
        if(type == 3)
            requestPut(mResellerId, mRating, mNote, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        // For post and put, any non-empty body counts as an error and becomes the exception
        // message. An empty body means success, and onComplete receives null.
        if (type == 2){
            if(response.isEmpty()){
                callback.onComplete(null);
                return;
            } else {
                callback.onException(new RequestException(response));
                return;
            }
        }
        if (type == 3){
            if(response.isEmpty()){
                callback.onComplete(null);
                return;
            } else {
                callback.onException(new RequestException(response));
                return;
            }
        }


        try {
            JSONObject jsonObject = new JSONObject(response);
            ReviewModel model = new ReviewModel();
            // A top-level "Error" key gives a model with only error set; otherwise parse reads the
            // full review.
            if (jsonObject.has("Error")) {
                model.error = jsonObject.getString("Error");
            } else{
                // parse returns null when a field is missing, so onComplete can receive null here.
                model = parse(response);
            }
            callback.onComplete((T)model);
        } catch (JSONException e) {
            Log.e(e);
            callback.onException(new RequestException(e.getMessage()));
        }
    }

    private ReviewModel parse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);

            ReviewModel model = new ReviewModel();

            if (jsonObject.has("Error")) {
                model.error = jsonObject.getString("Error");
                return model;
            }
            model.rating = jsonObject.getJSONObject("result").getInt("rating");
            model.note = jsonObject.getJSONObject("result").getString("note");
            model.status = jsonObject.getJSONObject("result").getInt("status");
            model.useful = jsonObject.getJSONObject("result").getInt("useful");
            model.useless = jsonObject.getJSONObject("result").getInt("useless");
            // Only the first comment whose status is 1 is kept. If comments is null, absent, or
            // has no entry with status 1, model.comments stays unset.
            if(!jsonObject.getJSONObject("result").isNull("comments")){
                JSONArray comments = jsonObject.getJSONObject("result").getJSONArray("comments");

                for (int i = 0; i < comments.length(); i++){
                    if(comments.getJSONObject(i).getInt("status") == 1){
                        model.comments = comments.getJSONObject(i).getString("comment");
                        break;
                    }
                }
            }
            model.establishedUsefulness = jsonObject.getJSONObject("result").getInt("establishedUsefulness");
            // updateTime must be present; its text is reformatted for display instead of being
            // stored raw.
            model.updateTime = convertDate(jsonObject.getJSONObject("result").getString("updateTime"));

            return model;
        } catch (JSONException e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" to "d MMMM yyyy" in the default locale: the time is dropped,
     * the day loses any leading zero and the month is spelled out in full. Text that cannot be
     * parsed yields "".
     */
    private String convertDate(String date){
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat output = new SimpleDateFormat("d MMMM yyyy");
        String result = "";
        try {
            result = output.format(input.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
