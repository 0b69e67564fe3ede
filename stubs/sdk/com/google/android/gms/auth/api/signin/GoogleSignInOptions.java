/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In,
 * play-services-base): a sign-in service on Google Play services, which the host doesn't have. Sign-in is
 * refused whatever is asked, so the options keep nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        /**
         * The options given here and requestEmail are ignored, unlike the real builder.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
