package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for FirebaseInstanceId of Firebase Cloud Messaging, which can't be had here (the served
 * AARs give no token without Google Play services). The push token is made once a process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
