/*
 * Serializable review with a score, texts, usefulness counts, a status, and an error string that
 * starts empty, not null.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class ReviewModel implements Serializable {

    public int rating;
    public String note;
    public String comments;
    public String updateTime;
    public int useful;
    public int useless;
    public int establishedUsefulness;
    public int status;
    public String error = "";

}
