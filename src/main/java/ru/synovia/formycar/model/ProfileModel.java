/*
 * Serializable user profile: contact data, a name for each linked social network, feedback
 * permissions, a push id and the MetaDataModel status.
 */
package ru.synovia.formycar.model;

import java.io.Serializable;

public class ProfileModel implements Serializable {

    public int id;
    public String email;
    public String phone;
    public String firstName;
    public String vk_name;
    public String google_name;
    public String fb_name;
    public boolean canAddArticleFeedback;
    public boolean isBannedForAddFeedback;
    public String pushId;

    public MetaDataModel metaData;

}
