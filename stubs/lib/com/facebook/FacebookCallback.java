package com.facebook;

/**
 * Stand-in for FacebookCallback of the Facebook SDK (com.facebook).
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
