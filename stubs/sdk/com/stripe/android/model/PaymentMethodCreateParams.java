/*
 * Stand-in for com.stripe.android.model.PaymentMethodCreateParams (Stripe Android SDK,
 * com.stripe:stripe-android), which can't be had here. The stand-in sends nothing to Stripe, so the
 * params keep nothing.
 */
package com.stripe.android.model;

import org.json.JSONObject;

public class PaymentMethodCreateParams {

    private PaymentMethodCreateParams() {
    }

    /**
     * Every factory here ignores its arguments, and Ideal ignores its bank; Stripe's builds the
     * params from them.
     */
    public static PaymentMethodCreateParams createFromGooglePay(JSONObject googlePayPaymentData) {
        return new PaymentMethodCreateParams();
    }

    public static PaymentMethodCreateParams createGiropay(PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams();
    }

    public static PaymentMethodCreateParams createP24(PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams();
    }

    public static PaymentMethodCreateParams create(Ideal ideal, PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams();
    }

    public static class Ideal {

        public Ideal(String bank) {
        }
    }
}
