/*
 * Serializable term entry with brand, number, description, url, rating and two counts.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class TermModel implements Serializable {

    public String brand;
    public String number;
    public String descr;
    public String url;
    public int rating;
    public int count;
    public int add_cart_count;

}
