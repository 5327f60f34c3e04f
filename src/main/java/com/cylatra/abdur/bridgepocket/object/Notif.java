package com.cylatra.abdur.bridgepocket.object;

/**
 * A user's notification, read from notifications/<uid>/<key> as written by NotifSender. The type
 * decides what the link holds: a post id, a "postId:..|commentId:.." path or a user id.
 */
public class Notif {

    private String senderId;
    private String type;
    private String title;
    private String description;
    private String link;
    private String status;
    private long timeMillis;

    /**
     * Required by the database mapping.
     */
    public Notif() {
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * "unread" when written.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
