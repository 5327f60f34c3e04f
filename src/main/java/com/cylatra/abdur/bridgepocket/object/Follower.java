package com.cylatra.abdur.bridgepocket.object;

/**
 * A convention follower or a tournament director, as listed on screen. Not read from the
 * database as a whole.
 */
public class Follower {

    private final String userId;
    private final String name;
    private final boolean admin;

    public Follower(String userId, String name, boolean admin) {
        this.userId = userId;
        this.name = name;
        this.admin = admin;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }
}
