package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for VKCallback of the VK Android SDK (com.vk.sdk).
 */
public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
