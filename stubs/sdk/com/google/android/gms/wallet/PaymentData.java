/*
 * Stand-in for com.google.android.gms.wallet.PaymentData (Google Pay, play-services-wallet): not served
 * here, and a payment service. A result Intent carries it as the JSON String extra
 * "com.google.android.gms.wallet.PaymentData"; the stand-in never makes one (loadPaymentData always
 * fails), only a test may.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    private static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        String json = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return (json == null) ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
