/*
 * Stand-in for com.google.android.gms.wallet.PaymentDataRequest (Google Pay, play-services-wallet): not
 * served here, and a payment service. PaymentsClient refuses every request.
 */
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private PaymentDataRequest() {
    }

    /**
     * The JSON is dropped unread here; the real request keeps it.
     */
    public static PaymentDataRequest fromJson(String paymentDataRequestJson) {
        return new PaymentDataRequest();
    }
}
