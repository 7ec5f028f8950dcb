/*
 * Serializable pair of image lists, both null until set. ImagesModel is an inner, non-static
 * class, so each instance keeps a reference to an enclosing FeedbackArticleModel.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;
import java.util.List;

public class FeedbackArticleModel implements Serializable {

    public class ImagesModel implements Serializable {
        public String full;
        public String preview;
    }

    public List<ImagesModel> images;
    public List<String> imagesMod;

}
