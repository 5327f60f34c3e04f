/*
 * Holds one reply as a plain bean: it is created empty, then each field is set through its own
 * setter and read back unchanged.
 */
package com.cylatra.abdur.bridgepocket.object;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reply read from commentReplies/<commentId>/<replyId> (keys userId, text, timeMillis). The id,
 * the comment id and the comment it answers are filled in by the caller.
 */
public class Reply {

    private String id;
    private String commentId;
    private String userId;
    private String text;
    private long timeMillis;
    private Comment comment;

    /**
     * The empty constructor lets a reply be created blank, before any field is set.
     */
    public Reply() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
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

    @JsonIgnore
    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
