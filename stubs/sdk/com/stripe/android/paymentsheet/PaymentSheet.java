/*
 * Stand-in for com.stripe.android.paymentsheet.PaymentSheet (Stripe Android SDK,
 * com.stripe:stripe-android): a payment service that can't be had here. No sheet is shown and nothing is
 * paid: presentWithPaymentIntent answers PaymentSheetResult.Failed on the main thread, after the call,
 * unless a test set another result with setNextResult. The settings are kept nowhere, as nothing is shown.
 */
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class PaymentSheet {

    private static PaymentSheetResult nextResult;

    private final PaymentSheetResultCallback callback;

    public PaymentSheet(Fragment fragment, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /** For a test only: the next presentWithPaymentIntent answers this result. */
    public static void setNextResult(PaymentSheetResult result) {
        nextResult = result;
    }

    public void presentWithPaymentIntent(String paymentIntentClientSecret, Configuration configuration) {
        final PaymentSheetResult result = (nextResult != null) ? nextResult
                : new PaymentSheetResult.Failed();
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    public static class Configuration {

        public static class Builder {

            public Builder(String merchantDisplayName) {
            }

            public Builder allowsDelayedPaymentMethods(boolean allowsDelayedPaymentMethods) {
                return this;
            }

            public Builder defaultBillingDetails(BillingDetails defaultBillingDetails) {
                return this;
            }

            public Builder googlePay(GooglePayConfiguration googlePay) {
                return this;
            }

            public Configuration build() {
                return new Configuration();
            }
        }
    }

    public static class GooglePayConfiguration {

        public enum Environment {
            Production
        }

        public GooglePayConfiguration(Environment environment, String countryCode, String currencyCode) {
        }
    }

    public static class BillingDetails {

        public static class Builder {

            public Builder email(String email) {
                return this;
            }

            public BillingDetails build() {
                return new BillingDetails();
            }
        }
    }

    public static class CustomerConfiguration {
    }
}
