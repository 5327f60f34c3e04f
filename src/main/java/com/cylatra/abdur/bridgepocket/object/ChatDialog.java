package com.cylatra.abdur.bridgepocket.object;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;

/**
 * One row of the chat list. The users are the other members of the chat, loaded one by one; the
 * signed-in user is not among them. The dialog takes its name and photo from those members.
 */
public class ChatDialog implements IDialog<IMessage> {

    private String id;
    private final ArrayList<User> users = new ArrayList<>();
    private IMessage lastMessage;
    private int unreadCount;

    public ChatDialog() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The members' names joined with ", ", or "" before any member has loaded.
     */
    @Override
    public String getDialogName() {
        StringBuilder builder = new StringBuilder();
        for (User user : users) {
            if (user.getName() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(user.getName());
        }
        return builder.toString();
    }

    /**
     * The first member's photo URL, or null when there is none.
     */
    @Override
    public String getDialogPhoto() {
        return users.isEmpty() ? null : users.get(0).getPhoto();
    }

    /**
     * Always an ArrayList, so that it can be put in an Intent as it is.
     */
    @Override
    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Adds a member. A member already present (same user id) is replaced instead of added again,
     * since the members are reloaded every time the chat changes. A null user is ignored.
     */
    public void addUser(User user) {
        if (user == null) {
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            String userId = users.get(i).getUserId();
            if (userId != null && userId.equals(user.getUserId())) {
                users.set(i, user);
                return;
            }
        }
        users.add(user);
    }

    @Override
    public IMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(IMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
