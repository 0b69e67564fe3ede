/*
 * Stand-in for com.google.android.gms.wallet.PaymentsClient (Google Pay, play-services-wallet): not served
 * here, and a payment service. Google Pay is not available: both calls give a failed Task (real
 * ApiException, as Play services answers where it is missing), which the app reads as "not ready to pay"
 * (it only asks task.isSuccessful()) and as no payment data.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    PaymentsClient() {
    }

    /**
     * Always fails, whatever the request; the real call answers true or false through Google Play
     * services.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forException(unavailable());
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(unavailable());
    }

    private static ApiException unavailable() {
        return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay stand-in: not available"));
    }
}
