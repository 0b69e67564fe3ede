/*
 * Stand-in for com.stripe.android.GooglePayConfig (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: the Google Pay tokenization through the Stripe gateway, with the key given
 * to PaymentConfiguration.init.
 */
package com.stripe.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayConfig {

    public GooglePayConfig(Context context) {
    }

    public JSONObject getTokenizationSpecification() throws JSONException {
        return new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", "stripe")
                        .put("stripe:publishableKey", PaymentConfiguration.publishableKey));
    }
}
