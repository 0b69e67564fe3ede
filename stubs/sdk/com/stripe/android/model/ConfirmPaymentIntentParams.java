/*
 * Stand-in for com.stripe.android.model.ConfirmPaymentIntentParams (Stripe Android SDK,
 * com.stripe:stripe-android), which can't be had here. The stand-in confirms nothing, so the params
 * keep nothing.
 */
package com.stripe.android.model;

public class ConfirmPaymentIntentParams {

    private ConfirmPaymentIntentParams() {
    }

    /**
     * Both arguments are dropped here.
     */
    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        return new ConfirmPaymentIntentParams();
    }
}
