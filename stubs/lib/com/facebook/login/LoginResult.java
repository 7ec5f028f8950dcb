package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for LoginResult of the Facebook SDK (com.facebook.login).
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
