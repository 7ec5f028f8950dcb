/*
 * Serializable article summary kept entirely as strings: image links, brand, number, description,
 * brandsInGroup and a display minimum price.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class FirstStepModel implements Serializable {

    public String preview;
    public String full;
    public String designation;
    public String description;
    public String brand;
    public String number;
    public String brandsInGroup;
    public String humMinPrice;

}
