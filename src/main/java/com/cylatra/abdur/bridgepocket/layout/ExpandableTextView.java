package com.cylatra.abdur.bridgepocket.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView for long post text: it shows the first few lines, ending with an ellipsis, and a tap
 * switches between those lines and the whole text.
 */
public class ExpandableTextView extends AppCompatTextView {

    private static final int COLLAPSED_MAX_LINES = 5;

    private boolean expanded = false;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_MAX_LINES);
        setOnClickListener(view -> {
            expanded = !expanded;
            setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_MAX_LINES);
        });
    }

    /**
     * Shows the text collapsed. When the text is null or empty, the view takes emptyVisibility
     * (View.GONE or View.INVISIBLE) instead; otherwise it is made visible. Views are reused in
     * lists, so each call starts collapsed again.
     */
    public void setTextContent(String text, int emptyVisibility) {
        expanded = false;
        setMaxLines(COLLAPSED_MAX_LINES);
        setText(text);
        setVisibility(TextUtils.isEmpty(text) ? emptyVisibility : VISIBLE);
    }
}
