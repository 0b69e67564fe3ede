/*
 * Stand-in for com.stripe.android.paymentsheet.PaymentSheetResult (Stripe Android SDK,
 * com.stripe:stripe-android), which can't be had here: the three outcomes the app tells apart.
 */
package com.stripe.android.paymentsheet;

public abstract class PaymentSheetResult {

    public static class Completed extends PaymentSheetResult {
    }

    public static class Canceled extends PaymentSheetResult {
    }

    public static class Failed extends PaymentSheetResult {
    }
}
