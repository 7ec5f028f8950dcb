package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

/**
 * Stand-in for GoogleSignIn of Google Sign-In (play-services-auth), which can't be had here. The
 * sign-in service is not rebuilt: the client's sign-in intent has ACTION_SIGN_IN; whoever answers
 * puts the Google ID token into EXTRA_ID_TOKEN. GoogleSignInAccount and GoogleSignInOptions are
 * the real ones from play-services-base.
 */
public class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "id_token";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * A result without a token fails with ApiException (CommonStatusCodes.CANCELED).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (idToken == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expirationTimeSecs,
        // obfuscatedIdentifier, grantedScopes) is the account factory of play-services-base 18.1.0;
        // the identifier must not be empty.
        return Tasks.forResult(GoogleSignInAccount.zaa(null, idToken, null, null, null, null, null,
                Long.MAX_VALUE, idToken, new HashSet<>()));
    }
}
