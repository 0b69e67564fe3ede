/*
 * Stand-in for com.stripe.android.paymentsheet.PaymentSheetResultCallback (Stripe Android SDK,
 * com.stripe:stripe-android), which can't be had here.
 */
package com.stripe.android.paymentsheet;

public interface PaymentSheetResultCallback {

    void onPaymentSheetResult(PaymentSheetResult paymentSheetResult);
}
