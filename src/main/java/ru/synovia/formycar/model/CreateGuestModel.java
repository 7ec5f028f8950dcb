/*
 * Serializable holder of a user id and metadata, whose metadata field is named metaDataModel, not
 * metaData as in other models.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class CreateGuestModel implements Serializable {

    public String userId;
    public MetaDataModel metaDataModel;

}
