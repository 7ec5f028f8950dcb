/*
 * Serializable response that carries only a MetaDataModel.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class RestoreModel implements Serializable {
    public MetaDataModel metaData;

}
