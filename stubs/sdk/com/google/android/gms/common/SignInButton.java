/*
 * Stand-in for com.google.android.gms.common.SignInButton (Google Sign-In, play-services-base): a sign-in
 * service on Google Play services, which the host doesn't have. A view for the layouts showing the
 * "Sign in" label; clicks go to the listener the app sets on the button.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Sign in");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSize(int buttonSize) {
        // one size only (SIZE_STANDARD) in the stand-in
    }
}
