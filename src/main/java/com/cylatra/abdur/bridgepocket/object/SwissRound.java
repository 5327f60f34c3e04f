/*
 * Holds one round number and its matches. getMatchList hands out a read-only view, so callers that
 * drop a match copy the list and pass the copy back through setMatchList, while addMatch appends
 * to the current list and returns the new match.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwissRound {
    private int round;
    private List<SwissMatch> matchList;


    /**
     * Keeps the given list itself, not a copy; addMatch later appends to it.
     */
    public SwissRound(int round, List<SwissMatch> matchList) {
        this.round = round;
        this.matchList = matchList;
    }

    public SwissRound(int round) {
        this.round = round;
        this.matchList = new ArrayList<>();
    }

    public List<SwissMatch> getMatchList() {
        return Collections.unmodifiableList(matchList);
    }

    public SwissMatch addMatch(String team1, String team2) {
        SwissMatch match = new SwissMatch(team1, team2);
        matchList.add(match);
        return match;
    }

    /**
     * True if pair is on either side of any match.
     */
    boolean hasMatchForPair(String pair) {
        for (SwissMatch match : matchList) {
            if (match.hasPair(pair)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first match containing pair; when none does, remove(null) leaves the list
     * unchanged.
     */
    void removeMatchWithPair(String pair) {
        SwissMatch matchToRemove = null;
        for (SwissMatch match : matchList) {
            if (match.hasPair(pair)) {
                matchToRemove = match;
                break;
            }
        }
        matchList.remove(matchToRemove);
    }

    public void setMatchList(List<SwissMatch> matchList) {
        this.matchList = matchList;
    }
}
