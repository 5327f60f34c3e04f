package com.cylatra.abdur.bridgepocket.object;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.firebase.database.ValueEventListener;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Team record read from teams/<tourId>/<teamId> or teamsRequest/<tourId>/<teamId>. Only teamName
 * and phone are mapped from the node. The players and officials children are maps of id to name,
 * so callers read them by hand into playerList and officialList, whose names differ from the
 * database keys. The id is the node key and is set by the caller.
 */
public class Team implements Serializable {

    private String id;
    private String teamName;
    /**
     * "<countryCode> <number>", or null when no phone was given.
     */
    private String phone;
    private List<User> playerList;
    private List<User> officialList;
    /**
     * Keyed by the bare round number ("1", "2", ...).
     */
    private Map<String, TeamScore> teamScores;
    /**
     * The listener a screen attached for this team's score, kept so that it can be removed later.
     * It is not serializable and is dropped when the team is serialized.
     */
    private transient ValueEventListener scoreListener;

    /**
     * Required by the database mapping.
     */
    public Team() {
    }

    public Team(String id, String teamName) {
        this.id = id;
        this.teamName = teamName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @JsonIgnore
    public List<User> getPlayerList() {
        return playerList;
    }

    public void setPlayerList(List<User> playerList) {
        this.playerList = playerList;
    }

    @JsonIgnore
    public List<User> getOfficialList() {
        return officialList;
    }

    public void setOfficialList(List<User> officialList) {
        this.officialList = officialList;
    }

    @JsonIgnore
    public Map<String, TeamScore> getTeamScores() {
        return teamScores;
    }

    public void setTeamScores(Map<String, TeamScore> teamScores) {
        this.teamScores = teamScores;
    }

    @JsonIgnore
    public ValueEventListener getScoreListener() {
        return scoreListener;
    }

    public void setScoreListener(ValueEventListener scoreListener) {
        this.scoreListener = scoreListener;
    }

    /**
     * Returns the position in playerList of the player with the given user id, or -1 when the id is
     * null, the list is not set or no player has that id.
     */
    public int indexOfPlayer(String userId) {
        if (userId == null || playerList == null) {
            return -1;
        }
        for (int i = 0; i < playerList.size(); i++) {
            if (userId.equals(playerList.get(i).getUserId())) {
                return i;
            }
        }
        return -1;
    }
}
