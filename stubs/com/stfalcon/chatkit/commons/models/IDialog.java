// Stand-in for ChatKit's IDialog model.
package com.stfalcon.chatkit.commons.models;

import java.util.List;

public interface IDialog<M extends IMessage> {
    String getId();
    String getDialogPhoto();
    String getDialogName();
    List<? extends IUser> getUsers();
    /**
     * ChatKit's IDialog also declares setLastMessage, and this stub does not.
     */
    M getLastMessage();
    int getUnreadCount();
}
