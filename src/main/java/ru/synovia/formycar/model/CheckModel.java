/*
 * Serializable holder of a user id and the shared MetaDataModel.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class CheckModel implements Serializable {

    public String userId;
    public MetaDataModel metaData;

}
