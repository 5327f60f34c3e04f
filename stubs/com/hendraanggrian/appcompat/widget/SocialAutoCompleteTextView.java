// Stand-in for SocialView's SocialAutoCompleteTextView: a plain auto-complete text field (no hashtag/mention colouring).
package com.hendraanggrian.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SocialAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public SocialAutoCompleteTextView(Context context) { super(context); }
    public SocialAutoCompleteTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
