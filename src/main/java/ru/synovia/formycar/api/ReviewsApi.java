/*
 * Loads one page of reviews for a market reseller together with its rating summary. request asks
 * for 10 reviews from the skip offset for the user id stored in preferences. It saves the reseller
 * id and offset so reloadRequest can fetch the same page again. parseThreade builds a ReviewsModel
 * holding the average rating, the count, five per-star counts and one RatingModel per entry in
 * "ratings". A reply with a top-level "Error" key gives an empty model through onComplete, while a
 * missing field goes to onException.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.RatingModel;
import ru.synovia.formycar.model.ReviewsModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class ReviewsApi<T extends Serializable> extends BaseApi<T> {
    public ReviewsApi(Context context) {
        super(context);
    }

    private int mResellerId;
    private int mSkip;

    public void request(int resellerId, int skip, ICallBackTApi<T> callback){
        mResellerId = resellerId;
        mSkip = skip;
        String url = SERVER + "market/" + resellerId + "/reviews" + "?" + authParams() + "&forUserId=" +
                Utils.getSharedPreferences(mContext).getString("userId", "")
                + "&limit=10" + "&skip=" + skip;
        baseRequestGet(url, callback);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {
        request(mResellerId, mSkip, callback);
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        try {
            ReviewsModel model = new ReviewsModel();
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("Error")) {
                // An "Error" reply still reports success, with an empty model, so callers cannot
                // tell it from a reseller with no reviews by the callback alone.
                callback.onComplete((T)model);
                return;
            }
            JSONObject result = jsonObject.getJSONObject("result");
            model.avgRating = result.getDouble("avgRating");
            model.ratingsCount = result.getInt("ratingsCount");

            JSONArray separateRatingCountsArray = result.getJSONArray("separateRatingCounts");
            // Exactly five entries are copied. A shorter array throws JSONException and fails the
            // whole reply, and the model's array must already have at least five slots.
            for (int i = 0; i < 5; i++){
                model.separateRatingCounts[i] = separateRatingCountsArray.getInt(i);
            }
            JSONArray ratings = result.getJSONArray("ratings");
            for (int i = 0; i < ratings.length(); i++) {
                RatingModel ratingModel = new RatingModel();
                ratingModel.rating = ratings.getJSONObject(i).getInt("rating");
                ratingModel.note = ratings.getJSONObject(i).getString("note");
                ratingModel.useful = ratings.getJSONObject(i).getInt("useful");
                ratingModel.useless = ratings.getJSONObject(i).getInt("useless");
                ratingModel.establishedUsefulness = ratings.getJSONObject(i).getInt("establishedUsefulness");
                ratingModel.updateTime = convertDate(ratings.getJSONObject(i).getString("updateTime"));

                // The author's id and mobile come from the nested userInfo object, which must be
                // present in every rating.
                ratingModel.userId = ratings.getJSONObject(i).getJSONObject("userInfo").getInt("id");
                ratingModel.mobile= ratings.getJSONObject(i).getJSONObject("userInfo").getString("mobile");

                if(!ratings.getJSONObject(i).isNull("comments")){
                    JSONArray comments = ratings.getJSONObject(i).getJSONArray("comments");

                    // Only the first comment with status 1 is kept for each rating, as in the
                    // single-review parse.
                    for (int i1 = 0; i1 < comments.length(); i1++){
                        if(comments.getJSONObject(i1).getInt("status") == 1){
                            ratingModel.comments = comments.getJSONObject(i1).getString("comment");
                            break;
                        }
                    }
                }

                // Ratings are added in reply order, so the list follows the server's ordering.
                model.ratingModels.add(ratingModel);
            }
            callback.onComplete((T)model);
        } catch (JSONException e) {
            Log.e(e);
            callback.onException(new RequestException(e.getMessage()));
        }
    }

    /**
     * Same conversion as in ReviewApi: "yyyy-MM-dd HH:mm:ss" in, "d MMMM yyyy" out in the default
     * locale, and "" when the text cannot be parsed.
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
