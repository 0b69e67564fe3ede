/*
 * Stand-in for com.stripe.android.model.PaymentMethod (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: only its BillingDetails builder. The stand-in sends nothing to Stripe, so it
 * keeps none of the details.
 */
package com.stripe.android.model;

public class PaymentMethod {

    public static class BillingDetails {

        public static class Builder {

            /**
             * These setters discard their values, unlike Stripe's builder.
             */
            public Builder setName(String name) {
                return this;
            }

            public Builder setEmail(String email) {
                return this;
            }

            public BillingDetails build() {
                return new BillingDetails();
            }
        }
    }
}
