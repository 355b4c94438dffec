/*
 * Plain data holder pairing a card number and card_id with a studentId; constructors set none, one
 * or all fields.
 */
package com.vellario.dreamtree.app.model;

public class Card {
    public String cardNo;
    public int card_id;
    public int studentId;

    public Card(){

    }

    public Card(int studentId){
        this.studentId = studentId;
    }

    public Card(String cardNo,int card_id,int studentId){
        this.cardNo = cardNo;
        this.card_id = card_id;
        this.studentId = studentId;
    }
}
