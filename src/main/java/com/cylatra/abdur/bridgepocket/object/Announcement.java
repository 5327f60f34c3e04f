package com.cylatra.abdur.bridgepocket.object;

/**
 * Announcement read from tournamentAnnounce/<tourId>/<key>, whose keys are text and timeMillis.
 * The id is the node key and is set by the caller.
 */
public class Announcement {

    private String id;
    private String text;
    private long timeMillis;

    /**
     * Required by the database mapping.
     */
    public Announcement() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
