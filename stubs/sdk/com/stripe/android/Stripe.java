/*
 * Stand-in for com.stripe.android.Stripe (Stripe Android SDK, com.stripe:stripe-android): a payment
 * service that can't be had here. Nothing is ever paid: confirmPayment leaves for a confirmation screen
 * that never answers by itself, and onPaymentResult answers onError on the main thread, unless a test
 * set another outcome with setNextPaymentStatus.
 */
package com.stripe.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public class Stripe {

    private static StripeIntent.Status nextPaymentStatus;

    public Stripe(Context context, String publishableKey) {
    }

    /** For a test only: the next onPaymentResult answers onSuccess with a PaymentIntent of this status. */
    public static void setNextPaymentStatus(StripeIntent.Status status) {
        nextPaymentStatus = status;
    }

    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams params) {
        // 50000: the request code SIMainActivity.onActivityResult waits for
        fragment.startActivityForResult(new Intent("com.stripe.android.CONFIRM_PAYMENT"), 50000);
    }

    public void onPaymentResult(int requestCode, Intent data, final ApiResultCallback<? super PaymentIntentResult> callback) {
        final StripeIntent.Status status = nextPaymentStatus;
        nextPaymentStatus = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status == null) {
                callback.onError(new Exception("Stripe stand-in: no payment can be made"));
            } else {
                callback.onSuccess(new PaymentIntentResult(new PaymentIntent(status)));
            }
        });
    }
}
