package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for CallbackManager of the Facebook SDK (com.facebook). The sign-in service is not
 * rebuilt: the result of LoginManager's request (see its constants) goes to the registered
 * callback: the token in EXTRA_TOKEN gives onSuccess, EXTRA_ERROR gives onError, else onCancel.
 */
public class CallbackManager {

    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false;
        String token = data != null ? data.getStringExtra(LoginManager.EXTRA_TOKEN) : null;
        String error = data != null ? data.getStringExtra(LoginManager.EXTRA_ERROR) : null;
        if (error != null) callback.onError(new FacebookException(error));
        else if (resultCode == Activity.RESULT_OK && token != null) callback.onSuccess(new LoginResult(new AccessToken(token)));
        else callback.onCancel();
        return true;
    }
}
