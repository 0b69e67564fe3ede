/*
 * Holds one tip entry: an int id, title and message strings, and an open flag, through plain
 * accessors.
 */
package com.cytabex.models;

public class SITip {

    private int idTip;
    private String title;
    private String message;
    private boolean isOpen;

    public int getIdTip() {
        return idTip;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setIdTip(int idTip) {
        this.idTip = idTip;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Writes isOpen, which starts false, so a new tip reads as closed until set.
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
