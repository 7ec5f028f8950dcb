package com.facebook;

/**
 * Stand-in for FacebookException of the Facebook SDK (com.facebook).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
