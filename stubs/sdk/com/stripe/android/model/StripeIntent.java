/*
 * Stand-in for com.stripe.android.model.StripeIntent (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: the statuses the app reads.
 */
package com.stripe.android.model;

public interface StripeIntent {

    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }

    Status getStatus();
}
