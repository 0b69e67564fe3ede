/*
 * Holds one wallet: its id, its credit as a double, a currency string and an email, all set and
 * read through plain accessors.
 */
package com.cytabex.models;

public class SIWallet {

    private int walletId;
    /**
     * Binary floating point: adding 0.1 and 0.2 gives 0.30000000000000004, so sums of credits can
     * drift by a tiny fraction.
     */
    private double credit;
    private String currency;
    private String email;

    public double getCredit() {
        return credit;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmail() {
        return email;
    }

    public int getWalletId() {
        return walletId;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWalletId(int walletId) {
        this.walletId = walletId;
    }
}
