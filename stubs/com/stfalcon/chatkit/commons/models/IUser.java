// Stand-in for ChatKit's IUser model.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();
    String getName();
    String getAvatar();
}
