/*
 * Builds each page as a center-cropped ImageView that Glide loads from the list element at that
 * position, and on a tap opens a full-screen viewer over every element, starting at that page;
 * getCount reads the list size each time.
 */
package com.cylatra.abdur.bridgepocket.pageradapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.List;

/**
 * One page per image of a post: a download URL (String) or a picked local Uri. A tap opens the
 * images full screen, starting at the tapped one.
 */
public class ImagePagerAdapter<T> extends PagerAdapter {

    private final Context context;
    private final List<T> imageList;

    public ImagePagerAdapter(Context context, List<T> imageList) {
        this.context = context;
        this.imageList = imageList;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Glide picks its loader from the element's runtime type, so a String URL and a Uri both
        // work here.
        Glide.with(context).load(imageList.get(position)).into(imageView);

        // The list is copied to an array at tap time, so the viewer shows the list as it is then.
        imageView.setOnClickListener(v -> new StfalconImageViewer.Builder<>(context, imageList.toArray(),
                (view, image) -> Glide.with(context).load(image).into(view))
                .withStartPosition(position)
                .show());

        container.addView(imageView);
        // The returned ImageView is the page key that isViewFromObject compares by identity and
        // destroyItem removes.
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
