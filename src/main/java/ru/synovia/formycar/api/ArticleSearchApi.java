/*
 * Builds the signed article search request and turns the JSON answer into one ArticleModel.
 * request stores every argument before sending, so reloadRequest can repeat the identical query
 * when the base class asks for a retry after a clock correction. Goods are appended from four
 * scopes in the order area, city, region, country, followed by the cross references. A parse error
 * in the article, currency or totals is reported through onException, while an error inside one
 * goods scope or the crosses list only cuts that list short. The callback is cast to
 * ICallBackTApi<ArticleModel>, so instances are meant to use ArticleModel as T.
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

import ru.synovia.formycar.model.ArticleModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class ArticleSearchApi<T extends Serializable> extends BaseApi<T> {

/**
 * Display labels indexed by the SORT_ constants: position 0 is rating, 1 is price and 2 is
 * deadline.
 */
public static final CharSequence[] items ={"Лучшее обслуживание", "Дешевле", "Быстрее"};
/**
 * Static, so it holds the sort of the most recent request made through any instance, not per
 * instance.
 */
public static int nowSort;
    public static final int SORT_RATING = 0;
    public static final int SORT_PRICE = 1;
    public static final int SORT_DEADLINE = 2;

    private String mBrand;
    private String mNumber;
    private int mSort;
    private int mReqArticlesStart;
    private int mRreqArticlesCount;
    private int mCrossesStart;
    private int mCrossesCount;

    public ArticleSearchApi(Context context) {
        super(context);
    }

    /**
     * These are the values sent as sortMode; request maps each SORT_ constant to one of them.
     */
    public static final String RATING = "rating";
    public static final String PRICE = "price";
    public static final String DEADLINE = "deadline";

    /**
     * Each paging argument is sent as the query parameter of the same name, and sort is translated
     * to sortMode.
     */
    public void request(String brand, String number, int sort, int reqArticlesStart, int reqArticlesCount, int crossesStart, int crossesCount, ICallBackTApi<T> callBackApi) {
        mBrand = brand;
        mNumber = number;
        mSort = sort;
        mReqArticlesStart = reqArticlesStart;
        mRreqArticlesCount = reqArticlesCount;
        mCrossesStart = crossesStart;
        mCrossesCount = crossesCount;
        nowSort = sort;
        // Any sort value other than the three constants keeps PRICE, so an index such as 5 is sent
        // as price.
        String _sort = PRICE;
        switch (sort) {
            case SORT_RATING:
                _sort = RATING;
                break;
            case SORT_PRICE:
                _sort = PRICE;
                break;
            case SORT_DEADLINE:
                _sort = DEADLINE;
                break;

        }
        // Region, currency and clientId are read from shared preferences on every call, defaulting
        // to an empty string, 1 and an empty string. Brand, number and region are URL-encoded, and
        // priceType is always 1.
        String url = SERVER + "article/search?" + authParams() + "&brand=" + URLEncoder.encode(brand) + "&number=" + URLEncoder.encode(number) +
                "&region=" + URLEncoder.encode(Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_REGION, "")) + "&reqArticlesCount=" + reqArticlesCount + "&reqArticlesStart=" + reqArticlesStart + "&priceType=" + "1" +
                "&currency=" + "" + Utils.getSharedPreferences(mContext).getInt(Utils.STORAGE_FIELD_CURRENCY, 1) + "&crossesCount=" + crossesCount + "&crossesStart=" + crossesStart +
                "&clientId=" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "") + "&sortMode=" + _sort;
        baseRequestGet(url, callBackApi);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBackApi) {
        // Reuses the stored arguments. authParams runs again inside request, so the retried URL
        // carries the corrected timestamp.
        request(mBrand, mNumber, mSort, mReqArticlesStart, mRreqArticlesCount, mCrossesStart, mCrossesCount, callBackApi);
    }

    @Override
    protected void parseThreade(int code, String json, ICallBackTApi<T> callBackApi) {
        try {
            ArticleModel articleModel = new ArticleModel();
            JSONObject jsonObject = new JSONObject(json);
            articleModel.brand = jsonObject.getJSONObject("article").getString("brand");
            articleModel.number = jsonObject.getJSONObject("article").getString("number");
            articleModel.description = jsonObject.getJSONObject("article").getJSONObject("info").getString("description");
            articleModel.isSetInApi = jsonObject.getJSONObject("article").getJSONObject("info").getBoolean("isSetInApi");
            // isNull is true both when images is absent and when it is JSON null, and then full
            // and preview stay unset. Only the first image is used, and an empty array throws,
            // which fails the whole parse.
            if(!jsonObject.getJSONObject("article").getJSONObject("info").isNull("images")) {
                articleModel.full = jsonObject.getJSONObject("article").getJSONObject("info").getJSONArray("images").getJSONObject(0).getString("full");
                articleModel.preview = jsonObject.getJSONObject("article").getJSONObject("info").getJSONArray("images").getJSONObject(0).getString("preview");
            }

            // The currency designation is read from the top level of the answer, not from the
            // article.
            articleModel.designation = jsonObject.getJSONObject("currency").getString("designation");

            articleModel.goodsModelList.addAll(parseGoods(jsonObject.getJSONObject("article").getJSONObject("results"), "area"));
            articleModel.goodsModelList.addAll(parseGoods(jsonObject.getJSONObject("article").getJSONObject("results"), "city"));
            articleModel.goodsModelList.addAll(parseGoods(jsonObject.getJSONObject("article").getJSONObject("results"), "region"));
            articleModel.goodsModelList.addAll(parseGoods(jsonObject.getJSONObject("article").getJSONObject("results"), "country"));
            articleModel.crossModelList.addAll(parseCross(jsonObject));
            articleModel.totalCrossesCount = jsonObject.getInt("totalCrossesCount");

            // The total adds each scope's count field, so counts of 3, 5, 0 and 12 give 20,
            // whatever number of goods entries were parsed. A missing scope gives an empty list in
            // parseGoods but throws here, so the request ends in onException.
            articleModel.totalGoodsCount = jsonObject.getJSONObject("article").getJSONObject("results").getJSONObject("area").getInt("count");
            articleModel.totalGoodsCount += jsonObject.getJSONObject("article").getJSONObject("results").getJSONObject("city").getInt("count");
            articleModel.totalGoodsCount += jsonObject.getJSONObject("article").getJSONObject("results").getJSONObject("region").getInt("count");
            articleModel.totalGoodsCount += jsonObject.getJSONObject("article").getJSONObject("results").getJSONObject("country").getInt("count");

            ((ICallBackTApi<ArticleModel>) callBackApi).onComplete(articleModel);
        } catch (JSONException e) {
            // No partial model is delivered; any required field missing above ends here.
            callBackApi.onException(new RequestException(e.getMessage()));
        }
    }

    /**
     * Reads the goods array of one scope of the results object. A JSONException on any entry is
     * logged and the entries parsed before it are still returned, so a bad third entry yields a
     * list of two, and a missing scope yields an empty list.
     */
    private List<ArticleModel.GoodsModel> parseGoods(JSONObject jsonResults, String scope) {
        List<ArticleModel.GoodsModel> goodsModelList = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonResults.getJSONObject(scope).getJSONArray("goods");
            for(int i =0;i<jsonArray.length();i++) {
                ArticleModel.GoodsModel goodsModel = new ArticleModel.GoodsModel();
                goodsModel.resellerId = jsonArray.getJSONObject(i).getInt("resellerId");
                goodsModel.distributorRouteId = jsonArray.getJSONObject(i).getInt("distributorRouteId");
                goodsModel.avgRating = jsonArray.getJSONObject(i).getJSONObject("ratingInfo").getDouble("avgRating");
                goodsModel.totalCount = jsonArray.getJSONObject(i).getJSONObject("ratingInfo").getInt("totalCount");
                goodsModel.marketCity = jsonArray.getJSONObject(i).getString("marketCity");
                goodsModel.marketName = jsonArray.getJSONObject(i).getString("marketName");
                goodsModel.humPriceOutCurOut = jsonArray.getJSONObject(i).getString("humPriceOutCurOut");
                goodsModel.subwayStation = jsonArray.getJSONObject(i).getString("subwayStation");
                goodsModel.subwayLineColor = jsonArray.getJSONObject(i).getString("subwayLineColor");
                goodsModel.humMinimalOrderCost = jsonArray.getJSONObject(i).getString("humMinimalOrderCost");
                goodsModel.paymentType = jsonArray.getJSONObject(i).getInt("paymentType");
                goodsModel.hasDelivery = jsonArray.getJSONObject(i).getBoolean("hasDelivery");
                goodsModel.humDeliveryPrice = jsonArray.getJSONObject(i).getString("humDeliveryPrice");
                goodsModel.humDeadline = jsonArray.getJSONObject(i).getString("humDeadline");
                goodsModel.deadline = jsonArray.getJSONObject(i).getInt("deadline");
                goodsModel.isAvailabilityTrust = jsonArray.getJSONObject(i).getBoolean("isAvailabilityTrust");
                goodsModel.humAvailability = jsonArray.getJSONObject(i).getString("humAvailability");
                goodsModel.alreadyUsedItem = jsonArray.getJSONObject(i).getBoolean("alreadyUsedItem");
                goodsModel.designation = jsonArray.getJSONObject(i).getJSONObject("marketCurrency").getString("designation");
                goodsModelList.add(goodsModel);
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        return goodsModelList;
    }

    /**
     * Reads the crosses array at the top level of the answer. As in parseGoods, a bad entry stops
     * the loop but keeps the earlier entries, and a missing array yields an empty list.
     */
    private List<ArticleModel.CrossModel> parseCross(JSONObject jsonCross) {
        List<ArticleModel.CrossModel> crossModelList = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonCross.getJSONArray("crosses");
            for(int i =0;i<jsonArray.length();i++) {
                ArticleModel.CrossModel crossModel = new ArticleModel.CrossModel();
                crossModel.brand = jsonArray.getJSONObject(i).getString("brand");
                crossModel.number = jsonArray.getJSONObject(i).getString("number");
                crossModel.description = jsonArray.getJSONObject(i).getString("description");
                crossModel.humPrice = jsonArray.getJSONObject(i).getString("humPrice");
                // An absent or null image leaves preview and full unset for this cross.
                if(!jsonArray.getJSONObject(i).isNull("image")) {
                    crossModel.preview = jsonArray.getJSONObject(i).getJSONObject("image").getString("preview");
                    crossModel.full = jsonArray.getJSONObject(i).getJSONObject("image").getString("full");
                }
                crossModelList.add(crossModel);
            }
       } catch (JSONException e) {
           Log.e(e);
        }
        return crossModelList;
    }
}
