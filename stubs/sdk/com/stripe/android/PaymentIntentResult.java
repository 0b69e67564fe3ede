/*
 * Stand-in for com.stripe.android.PaymentIntentResult (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: the result a test sets through Stripe.setNextPaymentStatus.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

public class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
