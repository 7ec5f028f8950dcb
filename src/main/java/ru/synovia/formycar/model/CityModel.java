/*
 * Serializable city record. toString joins cityName and regionName with one space, printing "null"
 * for a missing part.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class CityModel implements Serializable {

    public String region;
    public String regionName;
    public String visibleName;
    public String code;
    public String cityName;

    @Override
    public String toString() {
        return cityName+" "+regionName;
    }

}
