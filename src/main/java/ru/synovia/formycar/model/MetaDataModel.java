/*
 * Serializable status block used by many response models: status, error code, delta, and a message
 * that starts empty instead of null.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class MetaDataModel implements Serializable {

    public int status;
    public int errorCode;
    public int delta;
    public String message = "";

}
