/*
 * Serializable summary for one seller: counts, amounts and minimal cost as integers with
 * hum-prefixed strings alongside, and an errors list that starts empty instead of null.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartMarketModel implements Serializable {

    public int minimalCost;
    public List<String> errors = new ArrayList<>();
    public int count;
    public String name;
    public String humMinimalCost;
    public int amount;
    public int resellerId;
    public String humAmount;

}
