package com.facebook;

/**
 * Stand-in for AccessToken of the Facebook SDK (com.facebook): the token of a Facebook sign-in.
 */
public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
