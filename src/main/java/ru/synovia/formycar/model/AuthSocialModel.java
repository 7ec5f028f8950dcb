/*
 * Serializable model shaped like AuthLoginModel, with a password where that model has a token.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class AuthSocialModel implements Serializable {

    public String userId;
    public String password;
    public String error;
    public String error_description;
    public MetaDataModel metaData;

}
