/*
 * Pairing of two team ids for one game, with no setters.
 */
package com.cylatra.abdur.bridgepocket.object;

public class SwissMatch {
    private String team1;
    private String team2;

    public SwissMatch(String team1, String team2) {
        this.team1 = team1;
        this.team2 = team2;
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }

    /**
     * Either side counts.
     */
    public boolean hasPair(String pair) {
        return pair.equals(this.team1) || pair.equals(this.team2);
    }

    /**
     * Order-insensitive: hasPairs(B, A) is true for match A-B.
     */
    public boolean hasPairs(String pair1, String pair2) {
        return ((pair1.equals(team1) && pair2.equals(this.team2)) || (pair1.equals(team2) && pair2.equals(this.team1)));
    }

    /**
     * Unlike hasPairs, equality is order-sensitive: A-B equals A-B but not B-A, and List.remove
     * and contains rely on this.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof SwissMatch))return false;
        SwissMatch match = (SwissMatch) other;
        return match.team1.equals(this.team1) && match.team2.equals(this.team2);
    }
}
