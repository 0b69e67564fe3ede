/*
 * Pairs a nomBanque string with a paramBanque string through plain accessors; both start null and
 * are stored without checks.
 */
package com.cytabex.models;

public class SIBanqueIdeal {

    private String nomBanque;
    private String paramBanque;

    public String getNomBanque() {
        return nomBanque;
    }

    public String getParamBanque() {
        return paramBanque;
    }

    public void setNomBanque(String nomBanque) {
        this.nomBanque = nomBanque;
    }

    public void setParamBanque(String paramBanque) {
        this.paramBanque = paramBanque;
    }

}
