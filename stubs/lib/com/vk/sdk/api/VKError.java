package com.vk.sdk.api;

/**
 * Stand-in for VKError of the VK Android SDK (com.vk.sdk.api): a failed or cancelled VK sign-in.
 */
public class VKError {

    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
