/*
 * Serializable rating summary: average, total count, per-score counts and the list of individual
 * RatingModel entries.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReviewsModel implements Serializable {

    /**
     * Fixed at five slots, all zero at construction; index 5 or above throws.
     */
    public int[] separateRatingCounts = new int[5];
    public double avgRating;
    public int ratingsCount;
    public List<RatingModel> ratingModels = new ArrayList<>();

}
