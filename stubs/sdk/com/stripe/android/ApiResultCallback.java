/*
 * Stand-in for com.stripe.android.ApiResultCallback (Stripe Android SDK, com.stripe:stripe-android),
 * which can't be had here: the callback of Stripe.onPaymentResult.
 */
package com.stripe.android;

public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
