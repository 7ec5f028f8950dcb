/*
 * Serializable model with the same two fields as CreateGuestModel, including the metaDataModel
 * name.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class CreateProfileModel implements Serializable {

    public String userId;
    public MetaDataModel metaDataModel;

}
