/*
 * Question and answer pair with an id; question and reponse are read back, while the id is only
 * set.
 */
package com.cytabex.models;

public class SITicket {

    private int idTicket;
    private String question;
    private String reponse;

    public String getQuestion() {
        return question;
    }

    public String getReponse() {
        return reponse;
    }

    public void setIdTicket(int idTicket) {
        this.idTicket = idTicket;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setReponse(String reponse) {
        this.reponse = reponse;
    }
}
