package com.cylatra.abdur.bridgepocket.object;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * Movement read from movements/<name>, whose mapped keys are pairs, round and sets; the numbered rounds
 * stored beside them are not mapped. pairs, rounds and sets are numbers kept as strings. The id is
 * the node key. roundList holds the tables being built in the movement creator, keyed by round
 * number and then by table number.
 */
public class Movement {

    private String id;
    private String name;
    private String pairs;
    private String round;
    private String sets;
    private final Map<String, Map<String, Table>> roundList = new HashMap<>();

    /**
     * Required by the database mapping.
     */
    public Movement() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPairs() {
        return pairs;
    }

    public void setPairs(String pairs) {
        this.pairs = pairs;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getSets() {
        return sets;
    }

    public void setSets(String sets) {
        this.sets = sets;
    }

    /**
     * Never null. The map is live: callers add and change rounds and tables in place.
     */
    @JsonIgnore
    public Map<String, Map<String, Table>> getRoundList() {
        return roundList;
    }
}
