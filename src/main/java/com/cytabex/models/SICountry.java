/*
 * Plain holder for one country from the list, filled field by field; the search screen reads its
 * nom and code.
 */
package com.cytabex.models;

public class SICountry {

    private int idCountry;
    private String nom;
    /**
     * The search screen uses this as the duplicate key for its rows and sends it to analytics as
     * the destination.
     */
    private String code;
    private String countryMerciFacteur;
    private boolean premium;
    private boolean sendByPost;

    public String getCode() {
        return code;
    }

    public String getCountryMerciFacteur() {
        return countryMerciFacteur;
    }

    /**
     * Shown as the row text and matched, case-insensitively, against the search query.
     */
    public String getNom() {
        return nom;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isSendByPost() {
        return sendByPost;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCountryMerciFacteur(String countryMerciFacteur) {
        this.countryMerciFacteur = countryMerciFacteur;
    }

    public void setIdCountry(int idCountry) {
        this.idCountry = idCountry;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setSendByPost(boolean sendByPost) {
        this.sendByPost = sendByPost;
    }
}
