/*
 * Serializable history entry whose brand, number, date, time and description are all plain
 * strings.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class HistoryModel implements Serializable {

    public String brand;
    public String number;
    public String date;
    public String time;
    public String description;

}
