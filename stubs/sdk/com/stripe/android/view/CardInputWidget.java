/*
 * Stand-in for com.stripe.android.view.CardInputWidget (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: a view for the layouts; the app reads no card from it.
 */
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CardInputWidget extends LinearLayout {

    /**
     * No card fields are added, unlike Stripe's widget.
     */
    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPostalCodeEnabled(boolean postalCodeEnabled) {
        // no postal code field in the stand-in
    }
}
