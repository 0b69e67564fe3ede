/*
 * Stand-in for com.stripe.android.model.PaymentIntent (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: only its status.
 */
package com.stripe.android.model;

public class PaymentIntent implements StripeIntent {

    private final Status status;

    public PaymentIntent(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
