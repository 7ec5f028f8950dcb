/*
 * Serializable offer of one good on a route: a numeric price and availability with hum-prefixed
 * display strings, cart state, and article details. inCart and inCartCount are separate fields,
 * and nothing in this class keeps them in step.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class GoodModel implements Serializable {
    public int routeId;
    public double price;
    public String humPrice;
    public String preview;
    public String full;
    public int availability;
    public int inCartCount;
    public boolean inCart;
    public String brand;
    public String number;
    public String description;
    public String marketCurrencyDesignation;
    public String distributorDescription;
    public String goodsGroup;
    public String humAvailability;
    public String humDeadline;
    public String humMinimalCost;
    public String humDeliveryPrice;
    public boolean hasDelivery;
    public boolean alreadyUsedItem;

}
