package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for VKSdk of the VK Android SDK (com.vk.sdk). The sign-in service is not rebuilt:
 * login starts an activity for result with ACTION_LOGIN and REQUEST_CODE; whoever answers puts the
 * VK access token into EXTRA_TOKEN (RESULT_OK), or an error text into EXTRA_ERROR.
 */
public class VKSdk {

    public static final String ACTION_LOGIN = "com.vk.sdk.LOGIN";
    public static final int REQUEST_CODE = 0xf228;
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /**
     * Returns false for results of other requests.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) return false;
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null) callback.onResult(new VKAccessToken(token));
        else callback.onError(new VKError(data != null ? data.getStringExtra(EXTRA_ERROR) : null));
        return true;
    }

    public static void logout() {
    }
}
