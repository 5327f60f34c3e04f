package com.cylatra.abdur.bridgepocket.object;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * Chat message shown by the chat list. An image message keeps its picture URL in the text and
 * also carries it as an Image, so getImageUrl() is not null only for pictures.
 */
public class Message implements IMessage, MessageContentType.Image {

    private final String id;
    private final MessageAuthor user;
    private String text;
    private final Date createdAt;
    private Image image;
    /**
     * Colour of the sender's name, as a packed ARGB int.
     */
    private int userColor;

    public Message(String id, MessageAuthor user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public MessageAuthor getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public String getImageUrl() {
        return image == null ? null : image.url;
    }

    public int getUserColor() {
        return userColor;
    }

    public void setUserColor(int userColor) {
        this.userColor = userColor;
    }

    /**
     * The picture of an image message.
     */
    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }
}
