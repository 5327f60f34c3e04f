/*
 * Bean for one scored board entry that holds the board, round, usId, tbId, usNum, tbNum, contract
 * and score as strings, plus IMP, MP and maxMP. It is Comparable, so lists of scores sort by the
 * integer value of the score string.
 */
package com.cylatra.abdur.bridgepocket.object;

public class Score implements Comparable<Score> {
    private String id, board, round, usId, tbId, contract, score, usNum, tbNum;
    private float IMP;
    private long MP;
    private long maxMP;

    public Score() {
    }

    /**
     * Leaves id and round null and IMP, MP and maxMP at 0.
     */
    public Score(String board, String usId, String tbId, String contract,
                 String score, String usNum, String tbNum) {
        this.board = board;
        this.usId = usId;
        this.tbId = tbId;
        this.contract = contract;
        this.score = score;
        this.usNum = usNum;
        this.tbNum = tbNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getUsId() {
        return usId;
    }

    public void setUsId(String usId) {
        this.usId = usId;
    }

    public float getIMP() {
        return IMP;
    }

    public void setIMP(float IMP) {
        this.IMP = IMP;
    }

    public long getMP() {
        return MP;
    }

    public void setMP(long MP) {
        this.MP = MP;
    }

    public long getMaxMP() {
        return maxMP;
    }

    public void setMaxMP(long maxMP) {
        this.maxMP = maxMP;
    }

    public String getTbId() {
        return tbId;
    }

    public void setTbId(String tbId) {
        this.tbId = tbId;
    }

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getUsNum() {
        return usNum;
    }

    public void setUsNum(String usNum) {
        this.usNum = usNum;
    }

    public String getTbNum() {
        return tbNum;
    }

    public void setTbNum(String tbNum) {
        this.tbNum = tbNum;
    }

    /**
     * Orders by integer value, ascending. A null score on this object sorts first, and that check
     * comes before the other object's; a null on the other object sorts after. Example: "-100"
     * against "420" gives -1. A non-numeric score throws NumberFormatException from
     * Integer.parseInt.
     */
    @Override
    public int compareTo(Score score1) {
        if (score == null) return -1;

        if (score1.getScore() == null) return 1;

        int i1 = Integer.parseInt(score);
        int i2 = Integer.parseInt(score1.getScore());

        if (i1 < i2) return -1;
        else if (score.equals(score1.getScore()))
            return 0;
        else return 1;
    }
}
