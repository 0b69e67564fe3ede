/*
 * Holds one message: its id, its content, its date kept as plain text rather than parsed, and the
 * isMe flag.
 */
package com.cytabex.models;

public class SISavMessage {

    private int idMessage;
    private String content;
    private String date;
    /**
     * Exposed as isMe() and setMe(boolean); the setter writes this field directly.
     */
    private boolean isMe;

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public int getIdMessage() {
        return idMessage;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setIdMessage(int idMessage) {
        this.idMessage = idMessage;
    }

    public void setMe(boolean me) {
        isMe = me;
    }
}
