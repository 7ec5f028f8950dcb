/*
 * Serializable order summary: id, reseller, market name, display amount, currency and a Date.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.Date;

public class MyOrdersModel implements Serializable {

    public String id;
    public int resellerId;
    public String humAmount;
    public String marketName;
    public Date datetime;
    public String currency_designation;

}
