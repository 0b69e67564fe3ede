/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In, play-services-auth):
 * a sign-in service on Google Play services, which the host doesn't have. Sign-in is refused: the
 * account Task fails with the real ApiException, status 12501 (sign-in cancelled/failed).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Ignores data and always fails; the real method reads the signed-in account or the error from
     * the result Intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Tasks.forException(new ApiException(new Status(12501, "Google Sign-In stand-in: sign-in cancelled/failed")));
    }
}
