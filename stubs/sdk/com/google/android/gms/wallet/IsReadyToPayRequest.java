/*
 * Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest (Google Pay, play-services-wallet): not
 * served here, and a payment service. PaymentsClient answers "not ready" whatever is asked.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    private IsReadyToPayRequest() {
    }

    /**
     * The JSON is dropped unread here; the real request keeps it.
     */
    public static IsReadyToPayRequest fromJson(String isReadyToPayRequestJson) {
        return new IsReadyToPayRequest();
    }
}
