/*
 * Serializable login result: user id, token, error strings and metaData, whose status
 * SocSetiFragment compares with 200.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class AuthLoginModel implements Serializable {

    public String userId;
    public String token;
    public String error;
    public String error_description;
    public MetaDataModel metaData;

}
