/*
 * Serializable rating by one user: score, note, comments, update time and usefulness counts.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class RatingModel implements Serializable {

    public int userId;
    public String mobile;
    public int rating;
    public String note;
    public String comments;
    public String updateTime;
    public int useful;
    public int useless;
    public int establishedUsefulness;

}
