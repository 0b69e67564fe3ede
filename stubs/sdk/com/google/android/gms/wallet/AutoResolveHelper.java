/*
 * Stand-in for com.google.android.gms.wallet.AutoResolveHelper (Google Pay, play-services-wallet): not
 * served here, and a payment service. The only task it gets (loadPaymentData) always fails, with nothing
 * to resolve: no Google Pay screen is started and no result comes back.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    private AutoResolveHelper() {
    }

    /**
     * Empty in this stub; the real helper delivers the task's outcome to onActivityResult under
     * requestCode.
     */
    public static <TResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode) {
    }
}
