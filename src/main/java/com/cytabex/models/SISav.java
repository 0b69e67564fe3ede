/*
 * Holds a status string, two int identifiers and a list of SISavMessage objects behind plain
 * accessors.
 */
package com.cytabex.models;

import java.util.ArrayList;

public class SISav {

    private String status;
    private int idCommande;
    private int idSAV;
    /**
     * Starts as an empty list, so getMessages is non-null until setMessages stores null.
     */
    private ArrayList<SISavMessage> messages = new ArrayList<>();

    public int getIdCommande() {
        return idCommande;
    }

    public int getIdSAV() {
        return idSAV;
    }

    public ArrayList<SISavMessage> getMessages() {
        return messages;
    }

    public String getStatus() {
        return status;
    }

    public void setIdCommande(int idCommande) {
        this.idCommande = idCommande;
    }

    public void setIdSAV(int idSAV) {
        this.idSAV = idSAV;
    }

    /**
     * Replaces the list reference rather than copying entries.
     */
    public void setMessages(ArrayList<SISavMessage> messages) {
        this.messages = messages;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
