/*
 * Holds one board's result as strings: two sets of contract, link and score, numbered 1 and 2, and
 * an IMP value for each of the ht and vt sides. It only stores and returns values; nothing is
 * computed or checked, and every field is null until set.
 */
package com.cylatra.abdur.bridgepocket.object;

public class TeamBoard {

    private String board;
    private String contract1;
    private String link1;
    private String score1;
    /**
     * The IMP values are strings here, while TeamMatch keeps its htIMP and vtIMP as long, so
     * moving a value between the two needs a parse or String.valueOf.
     */
    private String htIMP;
    private String vtIMP;
    private String contract2;
    private String link2;
    private String score2;

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getContract1() {
        return contract1;
    }

    public void setContract1(String contract1) {
        this.contract1 = contract1;
    }

    public String getLink1() {
        return link1;
    }

    public void setLink1(String link1) {
        this.link1 = link1;
    }

    public String getScore1() {
        return score1;
    }

    public void setScore1(String score1) {
        this.score1 = score1;
    }

    public String getHtIMP() {
        return htIMP;
    }

    public void setHtIMP(String htIMP) {
        this.htIMP = htIMP;
    }

    public String getVtIMP() {
        return vtIMP;
    }

    public void setVtIMP(String vtIMP) {
        this.vtIMP = vtIMP;
    }

    public String getContract2() {
        return contract2;
    }

    public void setContract2(String contract2) {
        this.contract2 = contract2;
    }

    public String getLink2() {
        return link2;
    }

    public void setLink2(String link2) {
        this.link2 = link2;
    }

    public String getScore2() {
        return score2;
    }

    public void setScore2(String score2) {
        this.score2 = score2;
    }

}
