/*
 * Serializable bean with one pair's figures for a single round (round, vp, impWe, impThey,
 * boardPlayed) alongside running totals and a rank. Nothing here derives the totals from the
 * per-round values, so whoever fills the object keeps them consistent. The public no-argument
 * constructor and getter/setter pairs suit reflective mappers such as Firebase's
 * DataSnapshot.getValue.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.io.Serializable;

public class SwissPairScore implements Serializable {
    private String round;
    private String pairId;
    /**
     * vp is a double; the imp and board counts are whole numbers held as long.
     */
    private double vp;
    private long impWe;
    private long impThey;
    private long boardPlayed;

    /**
     * The totals live beside the per-round fields, and setting one never changes the other.
     */
    private double totalVP;
    private long totalImpWe;
    private long totalImpThey;
    private long totalBoardPlayed;
    private long totalRoundPlayed;
    /**
     * int here, while Pair keeps its rank as a long.
     */
    private int rank;

    public SwissPairScore() {
    }

    public String getPairId() {
        return pairId;
    }

    public void setPairId(String pairId) {
        this.pairId = pairId;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public double getVp() {
        return vp;
    }

    public void setVp(double vp) {
        this.vp = vp;
    }

    public long getImpWe() {
        return impWe;
    }

    public void setImpWe(long impWe) {
        this.impWe = impWe;
    }

    public long getImpThey() {
        return impThey;
    }

    public void setImpThey(long impThey) {
        this.impThey = impThey;
    }

    public double getTotalVP() {
        return totalVP;
    }

    public void setTotalVP(double totalVP) {
        this.totalVP = totalVP;
    }

    public long getTotalImpWe() {
        return totalImpWe;
    }

    public void setTotalImpWe(long totalImpWe) {
        this.totalImpWe = totalImpWe;
    }

    public long getTotalImpThey() {
        return totalImpThey;
    }

    public void setTotalImpThey(long totalImpThey) {
        this.totalImpThey = totalImpThey;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public long getBoardPlayed() {
        return boardPlayed;
    }

    public void setBoardPlayed(long boardPlayed) {
        this.boardPlayed = boardPlayed;
    }

    public long getTotalBoardPlayed() {
        return totalBoardPlayed;
    }

    public void setTotalBoardPlayed(long totalBoardPlayed) {
        this.totalBoardPlayed = totalBoardPlayed;
    }

    public long getTotalRoundPlayed() {
        return totalRoundPlayed;
    }

    public void setTotalRoundPlayed(long totalRoundPlayed) {
        this.totalRoundPlayed = totalRoundPlayed;
    }
}
