/*
 * Serializable article record with image links, brand and number, plus a list of GoodsModel offers
 * and a list of CrossModel cross articles. Both lists start empty rather than null, so callers can
 * add to them or iterate without a null check. totalGoodsCount and totalCrossesCount are separate
 * fields and are not derived from the list sizes here.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArticleModel implements Serializable {

    public String preview;
    public String full;
    public String designation;
    public String description;
    public String brand;
    public String number;

    public List<GoodsModel> goodsModelList = new ArrayList<>();
    public List<CrossModel> crossModelList = new ArrayList<>();

    public int totalGoodsCount;
    public int totalCrossesCount;

    public boolean isSetInApi;

    /**
     * Static nested classes, so each serializes without an enclosing ArticleModel.
     */
    public static class GoodsModel implements Serializable {
        public int deadline;
        public boolean isAvailabilityTrust;
        public String humPriceOutCurOut;
        public int totalCount;
        public int resellerId;
        public int distributorRouteId;
        public String humAvailability;
        public boolean alreadyUsedItem;
        public String designation;
        public boolean hasDelivery;
        /**
         * A Double rather than a double, so it can be null; unboxing a null into double throws.
         */
        public Double avgRating;
        public String marketName;
        public String marketCity;
        public String subwayStation;
        public String subwayLineColor;
        public String humDeliveryPrice;
        public int paymentType;
        public String humMinimalOrderCost;
        public String humDeadline;
    }

    public static class CrossModel implements Serializable {
        public String preview;
        public String full;
        public String humPrice;
        public String description;
        public String brand;
        public String number;
        public int countsubArticles;
    }

}
