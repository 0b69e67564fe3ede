/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In,
 * play-services-auth): a sign-in service on Google Play services, which the host doesn't have. Its
 * Intent leads to no sign-in screen; the answer is GoogleSignIn's refusal.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        // The real client returns an Intent for Google's sign-in screen; this action is made up.
        return new Intent("com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN");
    }
}
