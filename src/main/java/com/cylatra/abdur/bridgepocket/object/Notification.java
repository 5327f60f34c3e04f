package com.cylatra.abdur.bridgepocket.object;

/**
 * A call to the director, read from notifications/<tourId>/director/{unread,read}/<key> (keys
 * title, description and time, the time as "yyyy/MM/dd HH:mm"). It is written back whole when it
 * moves from unread to read. The id is the node key; it has no getter, so it is not written.
 */
public class Notification {

    private String id;
    private String title;
    private String description;
    private String time;

    /**
     * Required by the database mapping.
     */
    public Notification() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
