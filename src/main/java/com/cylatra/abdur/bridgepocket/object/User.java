package com.cylatra.abdur.bridgepocket.object;

import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

/**
 * User profile read from users/<uid>. It is also built by hand with only userId and name, for
 * team players and officials and for chat members. Serializable, because lists of users travel in
 * Intent extras and inside Team.
 */
public class User implements IUser, Serializable {

    private String userId;
    private String name;
    private String username;
    private String photo;
    private String bio;
    private String country;
    private String dateOfBirth;

    /**
     * Required by the database mapping.
     */
    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * URL of the profile picture, or null when the user has none.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * The chat id of a user is the user id.
     */
    @Override
    public String getId() {
        return userId;
    }

    /**
     * The chat avatar is the profile photo URL.
     */
    @Override
    public String getAvatar() {
        return photo;
    }
}
