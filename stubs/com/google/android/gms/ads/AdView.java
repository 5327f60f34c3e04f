// Stand-in for Google Mobile Ads' AdView: a banner slot that never gets an ad, so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setAdSize(AdSize adSize) {}
    public void setAdUnitId(String adUnitId) {}

    /** No ad is ever served: the view keeps no children and so takes no room when wrapping its content. */
    public void loadAd(AdRequest request) {}
}
