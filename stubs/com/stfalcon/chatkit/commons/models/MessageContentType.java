// Stand-in for ChatKit's MessageContentType: marks messages that carry content other than text.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    /** A picture message; it is shown as a picture when getImageUrl() is not null. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
