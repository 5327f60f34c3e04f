package com.cylatra.abdur.bridgepocket.object;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * Author of a chat message. It is built with the sender id only; the name is filled in later,
 * when the sender's profile has loaded.
 */
public class MessageAuthor implements IUser {

    private final String id;
    private String name;
    private final String avatar;
    private final boolean online;

    public MessageAuthor(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public boolean isOnline() {
        return online;
    }
}
