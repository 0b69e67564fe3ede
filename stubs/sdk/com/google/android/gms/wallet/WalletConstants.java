/*
 * Stand-in for com.google.android.gms.wallet.WalletConstants (Google Pay, play-services-wallet): not
 * served here, and a payment service.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;

    private WalletConstants() {
    }
}
