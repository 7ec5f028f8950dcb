/*
 * Serializable order with its seller, date, delivery, amount, flattened rating figures and one
 * PositionModel per line item. positionModels starts empty. deliveryPrice is an int here, with
 * humDeliveryPrice holding the display string.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderModel implements Serializable {

    public String id;
    public int resellerId;
    public String marketName;
    public Date datetime;
    public int quantity;
    public int deliveryPrice;
    public String humDeliveryPrice;
    public String humAmount;
    public String orderConditions;
    public String city;

    public String marketLogo;

    public List<PositionModel> positionModels = new ArrayList<>();

    /**
     * ratingInfo_count is a String, while ratingInfo_totalCount is an int.
     */
    public double ratingInfo_avgRating;
    public int ratingInfo_totalCount;
    public String ratingInfo_count;

    /**
     * payType and status are strings here, with humStatus kept beside status.
     */
    public static class PositionModel implements Serializable {
        public String brand;
        public String number;
        public String description;
        public int id;
        public String payType;
        public String humDeadline;
        public int quantity;
        public String humPrice;
        public String humAmount;
        public String humDeliveryPrice;
        public String humStatus;
        public String status;
        public String images_full;
        public String images_preview;
    }

}
