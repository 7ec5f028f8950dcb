/*
 * Reacts to a new Firebase instance-ID token by logging it and, when a user id is stored in the
 * app's preferences, sending the token to the server through ProfilePushIdApi.
 */
package ru.synovia.formycar.utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.ProfilePushIdApi;
import ru.synovia.formycar.api.RequestException;

import trikita.log.Log;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        // The empty default means no stored user id and no request. The request's outcome is
        // ignored by both callbacks.
        String userId = Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_USERID, "");

        if (!userId.isEmpty()) {

            ProfilePushIdApi profilePushIdApi = new ProfilePushIdApi(getApplicationContext());
            profilePushIdApi.requestRewriteToken(userId, refreshedToken, new ICallBackTApi<Object>() {
                @Override
                public void onException(RequestException exception) {

                }

                @Override
                public void onComplete(Object o) {

                }

            });
        }
    }

}
