package com.cylatra.abdur.bridgepocket.object;

/**
 * One call in the bidding box. A bid has its level in num and its strain in suit, for example
 * ("3", "H") or ("1", "NT"). Pass, double and redouble have "P", "X" or "XX" in num and only
 * spaces in suit.
 */
public class BiddingSheet {

    private final String num;
    private final String suit;

    public BiddingSheet(String num, String suit) {
        this.num = num;
        this.suit = suit;
    }

    public String getNum() {
        return num;
    }

    public String getSuit() {
        return suit;
    }
}
