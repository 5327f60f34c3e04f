// Stand-in for ChatKit's ImageLoader: the host loads every avatar and picture.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
