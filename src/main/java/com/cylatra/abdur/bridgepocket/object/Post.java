package com.cylatra.abdur.bridgepocket.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Post record read from posts/<id> (keys userId, timeMillis, text, language, distribution,
 * bidding). The id is the node key. The images are rebuilt by the callers from the images child,
 * and the like, comment and save counts are counted from other nodes, so none of those is mapped.
 * Parcelable, because a post is handed to the edit screen as an Intent extra.
 */
public class Post implements Parcelable {

    private String id;
    private String userId;
    private long timeMillis;
    private String text;
    private String language;
    private String distribution;
    private String bidding;
    /**
     * Download URLs of the pictures, or null when the post has none.
     */
    private List<String> images;
    private long likesCount;
    private long commentsCount;
    private long savesCount;

    /**
     * Required by the database mapping.
     */
    public Post() {
    }

    protected Post(Parcel in) {
        id = in.readString();
        userId = in.readString();
        timeMillis = in.readLong();
        text = in.readString();
        language = in.readString();
        distribution = in.readString();
        bidding = in.readString();
        images = in.createStringArrayList();
        likesCount = in.readLong();
        commentsCount = in.readLong();
        savesCount = in.readLong();
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null images list is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeLong(timeMillis);
        dest.writeString(text);
        dest.writeString(language);
        dest.writeString(distribution);
        dest.writeString(bidding);
        dest.writeStringList(images);
        dest.writeLong(likesCount);
        dest.writeLong(commentsCount);
        dest.writeLong(savesCount);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    public String getBidding() {
        return bidding;
    }

    public void setBidding(String bidding) {
        this.bidding = bidding;
    }

    @JsonIgnore
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    @JsonIgnore
    public long getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(long likesCount) {
        this.likesCount = likesCount;
    }

    @JsonIgnore
    public long getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(long commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setSavesCount(long savesCount) {
        this.savesCount = savesCount;
    }
}
