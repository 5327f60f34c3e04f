/*
 * Holds a team's figures for one team match id and round: its rank, a VP and a total VP, and IMPs
 * for and against, both as plain values and as totals. The class stores values only; nothing here
 * ties a total to its plain figure, so whoever fills it must keep them consistent. It implements
 * Serializable, and all its fields are strings or primitives.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.io.Serializable;

public class TeamScore implements Serializable {

    private String idTeam;
    private String idTeamMatch;
    private String round;
    /**
     * An int that starts at 0, so an unranked score cannot be told apart from rank 0 by value
     * alone.
     */
    private int rank;
    private double vp;
    private double totalVp;
    private long impWe;
    private long impThey;
    private long totalImpWe;
    private long totalImpThey;

    public String getIdTeam() {
        return idTeam;
    }

    public void setIdTeam(String idTeam) {
        this.idTeam = idTeam;
    }

    public String getIdTeamMatch() {
        return idTeamMatch;
    }

    public void setIdTeamMatch(String idTeamMatch) {
        this.idTeamMatch = idTeamMatch;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public double getVp() {
        return vp;
    }

    public void setVp(double vp) {
        this.vp = vp;
    }

    public double getTotalVp() {
        return totalVp;
    }

    public void setTotalVp(double totalVp) {
        this.totalVp = totalVp;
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
}
