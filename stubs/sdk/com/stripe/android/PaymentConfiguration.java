/*
 * Stand-in for com.stripe.android.PaymentConfiguration (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: keeps the publishable key for GooglePayConfig.
 */
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {

    static String publishableKey;

    /**
     * Kept only in this static field; Stripe's class also saves it in SharedPreferences.
     */
    public static void init(Context context, String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }
}
