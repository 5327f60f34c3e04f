/*
 * Serializable bean for one pair in a tournament: its ids, player ids and names, its MP, maxMP,
 * IMP and percentage results, its rank, and Swiss totals with per-round SwissPairScore entries. It
 * only stores values; nothing here computes percentage from MP and maxMP or the totals from
 * swissPairScores. The public no-argument constructor and getter/setter pairs suit reflective
 * mappers such as Firebase's DataSnapshot.getValue.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.io.Serializable;
import java.util.Map;

public class Pair implements Serializable {
    private String teamId, pairId, from;
    /**
     * pairNum is a number, while pairId is a string key; both are kept side by side.
     */
    private long pairNum;
    private String user1;
    private String user2;
    private String name1, name2;
    /**
     * IMP is a double here but a float in Score.
     */
    private double IMP;
    private long MP;
    private long maxMP;
    /**
     * Stored as given, not derived from MP and maxMP, so whoever sets one must keep the three
     * consistent.
     */
    private double percentage;
    /**
     * long here, while SwissPairScore keeps its rank as an int.
     */
    private long rank;

    private double totalVP;
    private long totalImpWe;
    private long totalImpThey;
    private long roundPlayedCount;
    /**
     * Map keyed by string; it stays null until set, as no empty map is created.
     */
    private Map<String, SwissPairScore> swissPairScores;

    /**
     * Leaves every object field null and every number 0.
     */
    public Pair() {
    }

    public String getPairId() {
        return pairId;
    }

    public void setPairId(String pairId) {
        this.pairId = pairId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getPairNum() {
        return pairNum;
    }

    public void setPairNum(long pairNum) {
        this.pairNum = pairNum;
    }

    public String getUser1() {
        return user1;
    }

    public void setUser1(String user1) {
        this.user1 = user1;
    }

    public String getUser2() {
        return user2;
    }

    public void setUser2(String user2) {
        this.user2 = user2;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public double getIMP() {
        return IMP;
    }

    public void setIMP(double IMP) {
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

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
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

    public long getRoundPlayedCount() {
        return roundPlayedCount;
    }

    public void setRoundPlayedCount(long roundPlayedCount) {
        this.roundPlayedCount = roundPlayedCount;
    }

    public Map<String, SwissPairScore> getSwissPairScores() {
        return swissPairScores;
    }

    public void setSwissPairScores(Map<String, SwissPairScore> swissPairScores) {
        this.swissPairScores = swissPairScores;
    }
}
