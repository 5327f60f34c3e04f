/*
 * Describes one match between an ht side and a vt side: round, table, link, each side's IMP and VP
 * totals, the names and ids of the N, S, E and W seats on both sides, and the ids and numbers of
 * each side's NS and EW pairs. Apart from plain getters and setters, its one piece of logic is
 * mergeFrom, which folds a second TeamMatch into this one. It implements Serializable, and every
 * field type it uses is itself serializable, so the whole object can go through Java
 * serialization.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.io.Serializable;

public class TeamMatch implements Serializable {

    private String id;
    private String round;
    /**
     * A long, so it is 0 rather than null when never set, and mergeFrom cannot tell an unset table
     * from table 0.
     */
    private long table;
    private String htId;
    private String vtId;
    private String ht;
    private String vt;
    private String link;
    /**
     * htIMP is a whole number held as long, while htVP is a double and can hold fractions such as
     * 12.5; the vt fields below follow the same split.
     */
    private long htIMP;
    private double htVP;
    private String htN;
    private String htS;
    private String htE;
    private String htW;
    private long vtIMP;
    private double vtVP;
    private String vtN;
    private String vtS;
    private String vtE;
    private String vtW;
    /**
     * These eight seat ids sit beside the eight seat names above, but mergeFrom copies only the
     * names, so after a merge a name can be filled in while its id stays null.
     */
    private String htNId;
    private String htSId;
    private String htEId;
    private String htWId;
    private String vtNId;
    private String vtSId;
    private String vtEId;
    private String vtWId;
    /**
     * The pair ids are strings and the pair numbers below are long, starting at 0; mergeFrom
     * changes neither.
     */
    private String htNSPairId;
    private String htEWPairId;
    private String vtNSPairId;
    private String vtEWPairId;
    private long htNSPairNum;
    private long htEWPairNum;
    private long vtNSPairNum;
    private long vtEWPairNum;

    /**
     * Each String field keeps its current value when non-null and is filled from the argument
     * only when null. For example, if ht is "A" here and "B" in the argument, it stays "A". The player ids, pair ids
     * and pair numbers are never touched. A null argument throws NullPointerException at the first
     * read.
     */
    public void mergeFrom(TeamMatch teamMatch) {
        // Each line reads only its own field from each object, so the order of the lines does not
        // matter, and merging an object with itself changes nothing.
        id = id==null?teamMatch.id:id;
        round = round==null?teamMatch.round:round;
        // Primitive fields cannot be null, so table is taken from the argument every time; if this
        // object has table 5 and the argument still has its default 0, the result is 0.
        table = teamMatch.table;
        htId = htId==null?teamMatch.htId:htId;
        vtId = vtId==null?teamMatch.vtId:vtId;
        ht = ht==null?teamMatch.ht:ht;
        vt = vt==null?teamMatch.vt:vt;
        link = link==null?teamMatch.link:link;
        // The ht scores follow the same rule as table: with htIMP 12 here and 0 in the argument,
        // htIMP becomes 0, and htVP is copied the same way.
        htIMP = teamMatch.htIMP;
        htVP = teamMatch.htVP;
        htN = htN==null?teamMatch.htN:htN;
        htS = htS==null?teamMatch.htS:htS;
        htE = htE==null?teamMatch.htE:htE;
        htW = htW==null?teamMatch.htW:htW;
        // The vt scores are likewise always replaced by the argument's values.
        vtIMP = teamMatch.vtIMP;
        vtVP = teamMatch.vtVP;
        vtN = vtN==null?teamMatch.vtN:vtN;
        vtS = vtS==null?teamMatch.vtS:vtS;
        vtE = vtE==null?teamMatch.vtE:vtE;
        vtW = vtW==null?teamMatch.vtW:vtW;
    }

    public long getTable() {
        return table;
    }

    /**
     * Accepts any long, including 0 and negatives; no range is checked.
     */
    public void setTable(long table) {
        this.table = table;
    }

    public long getHtIMP() {
        return htIMP;
    }

    public void setHtIMP(long htIMP) {
        this.htIMP = htIMP;
    }

    public long getVtIMP() {
        return vtIMP;
    }

    public void setVtIMP(long vtIMP) {
        this.vtIMP = vtIMP;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHtId() {
        return htId;
    }

    public void setHtId(String htId) {
        this.htId = htId;
    }

    public String getVtId() {
        return vtId;
    }

    public void setVtId(String vtId) {
        this.vtId = vtId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public double getHtVP() {
        return htVP;
    }

    public void setHtVP(double htVP) {
        this.htVP = htVP;
    }

    public String getHtN() {
        return htN;
    }

    public void setHtN(String htN) {
        this.htN = htN;
    }

    public String getHtS() {
        return htS;
    }

    public void setHtS(String htS) {
        this.htS = htS;
    }

    public String getHtE() {
        return htE;
    }

    public void setHtE(String htE) {
        this.htE = htE;
    }

    public String getHtW() {
        return htW;
    }

    public void setHtW(String htW) {
        this.htW = htW;
    }

    public double getVtVP() {
        return vtVP;
    }

    public void setVtVP(double vtVP) {
        this.vtVP = vtVP;
    }

    public String getVtN() {
        return vtN;
    }

    public void setVtN(String vtN) {
        this.vtN = vtN;
    }

    public String getVtS() {
        return vtS;
    }

    public void setVtS(String vtS) {
        this.vtS = vtS;
    }

    public String getVtE() {
        return vtE;
    }

    public void setVtE(String vtE) {
        this.vtE = vtE;
    }

    public String getVtW() {
        return vtW;
    }

    public void setVtW(String vtW) {
        this.vtW = vtW;
    }

    public String getHt() {
        return ht;
    }

    public void setHt(String ht) {
        this.ht = ht;
    }

    public String getVt() {
        return vt;
    }

    public void setVt(String vt) {
        this.vt = vt;
    }

    public String getHtNId() {
        return htNId;
    }

    public void setHtNId(String htNId) {
        this.htNId = htNId;
    }

    public String getHtSId() {
        return htSId;
    }

    public void setHtSId(String htSId) {
        this.htSId = htSId;
    }

    public String getHtEId() {
        return htEId;
    }

    public void setHtEId(String htEId) {
        this.htEId = htEId;
    }

    public String getHtWId() {
        return htWId;
    }

    public void setHtWId(String htWId) {
        this.htWId = htWId;
    }

    public String getVtNId() {
        return vtNId;
    }

    public void setVtNId(String vtNId) {
        this.vtNId = vtNId;
    }

    public String getVtSId() {
        return vtSId;
    }

    public void setVtSId(String vtSId) {
        this.vtSId = vtSId;
    }

    public String getVtEId() {
        return vtEId;
    }

    public void setVtEId(String vtEId) {
        this.vtEId = vtEId;
    }

    public String getVtWId() {
        return vtWId;
    }

    public void setVtWId(String vtWId) {
        this.vtWId = vtWId;
    }

    public String getHtNSPairId() {
        return htNSPairId;
    }

    public void setHtNSPairId(String htNSPairId) {
        this.htNSPairId = htNSPairId;
    }

    public String getHtEWPairId() {
        return htEWPairId;
    }

    public void setHtEWPairId(String htEWPairId) {
        this.htEWPairId = htEWPairId;
    }

    public String getVtNSPairId() {
        return vtNSPairId;
    }

    public void setVtNSPairId(String vtNSPairId) {
        this.vtNSPairId = vtNSPairId;
    }

    public String getVtEWPairId() {
        return vtEWPairId;
    }

    public void setVtEWPairId(String vtEWPairId) {
        this.vtEWPairId = vtEWPairId;
    }

    public long getHtNSPairNum() {
        return htNSPairNum;
    }

    public void setHtNSPairNum(long htNSPairNum) {
        this.htNSPairNum = htNSPairNum;
    }

    public long getHtEWPairNum() {
        return htEWPairNum;
    }

    public void setHtEWPairNum(long htEWPairNum) {
        this.htEWPairNum = htEWPairNum;
    }

    public long getVtNSPairNum() {
        return vtNSPairNum;
    }

    public void setVtNSPairNum(long vtNSPairNum) {
        this.vtNSPairNum = vtNSPairNum;
    }

    public long getVtEWPairNum() {
        return vtEWPairNum;
    }

    /**
     * Like every setter here, this stores the value as given; nothing keeps the pair numbers
     * consistent with the pair ids.
     */
    public void setVtEWPairNum(long vtEWPairNum) {
        this.vtEWPairNum = vtEWPairNum;
    }
}
