/*
 * Serializable cart group for one reseller: totals, delivery and order conditions, and a
 * PositionModel for each item. Money appears both as numbers and as hum-prefixed strings; amount
 * is an int, while deliveryPrice and minimalCost are doubles. Both lists here and each position's
 * errors list start empty rather than null.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartPositionModel implements Serializable {

    public String name;
    public int resellerId;
    public int amount;
    public int count;
    public String humAmount;
    public double deliveryPrice;
    public String humDeliveryPrice;
    public double minimalCost;
    public String humMinimalCost;
    public String city;
    public String orderConditions;
    public boolean hasDelivery;
    public boolean hasExWorks;
    public boolean isAdditions;

    public List<PositionModel> positionModelList = new ArrayList<>();
    public List<String> errors = new ArrayList<>();

    /**
     * Static nested class, so it serializes on its own; price is a double while amount is an int,
     * each with its own hum-prefixed string.
     */
    public static class PositionModel implements Serializable {
        public int id;
        public int distributorRouteId;
        public int good_availability;
        public int good_payType;
        public int good_deadline;
        public boolean good_isDistributorRetail;
        public boolean good_isAvailabilityTrust;
        public String currency_designation;
        public String brand;
        public String number;
        public String description;
        public String orderConditions;
        public String good_humDeadline;
        public String good_humAvailability;
        public double price;
        public String humPrice;
        public int amount;
        public String humAmount;
        public int quantity;
        /**
         * oldPrice and oldAmount sit beside price and amount with their own strings; nothing in
         * this class keeps the old and current values consistent.
         */
        public double oldPrice;
        public String humOldPrice;
        public double oldAmount;
        public String humOldAmount;
        public String images_full;
        public String images_preview;

        public List<String> errors = new ArrayList<>();
    }

}
