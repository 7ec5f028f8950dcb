package com.vk.sdk;

/**
 * Stand-in for VKAccessToken of the VK Android SDK (com.vk.sdk): the token of a VK sign-in.
 */
public class VKAccessToken {

    public String accessToken;

    public VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
