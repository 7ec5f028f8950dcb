package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for GoogleSignInClient of Google Sign-In (play-services-auth), which can't be had here:
 * see GoogleSignIn.
 */
public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public void signOut() {
    }
}
