package com.cylatra.abdur.bridgepocket.object;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Comment read from postComments/<postId>/<commentId> (keys userId, text, timeMillis). The id,
 * the post id and the author's profile are filled in by the caller.
 */
public class Comment {

    private String id;
    private String postId;
    private String userId;
    private String text;
    private long timeMillis;
    private User user;

    /**
     * Required by the database mapping.
     */
    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    /**
     * The author's profile, or null until it has loaded.
     */
    @JsonIgnore
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
