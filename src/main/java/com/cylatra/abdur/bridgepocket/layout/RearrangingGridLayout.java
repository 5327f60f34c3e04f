package com.cylatra.abdur.bridgepocket.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A GridLayout whose children can be hidden and shown again by their original position, with the
 * remaining children moving up to close the gap. A child that is only GONE would still hold its
 * cell, so a hidden child is taken out of the layout instead and put back in its original order
 * when shown. Children placed automatically (without a fixed row or column) are the ones that
 * reflow.
 */
public class RearrangingGridLayout extends GridLayout {

    private final List<View> savedViews = new ArrayList<>();
    private final Set<Integer> hiddenIndexes = new HashSet<>();

    public RearrangingGridLayout(Context context) {
        super(context);
    }

    public RearrangingGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RearrangingGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Remembers the current children in order; the indexes of hideViewAtIndex and showViewAtIndex
     * refer to this order. Call it once, after the children are inflated and before hiding any.
     */
    public void saveViews() {
        savedViews.clear();
        hiddenIndexes.clear();
        for (int i = 0; i < getChildCount(); i++) {
            savedViews.add(getChildAt(i));
        }
    }

    /**
     * Takes the saved child at this index out of the grid. Does nothing when it is already hidden
     * or the index is not a saved position.
     */
    public void hideViewAtIndex(int index) {
        if (index < 0 || index >= savedViews.size()) {
            return;
        }
        if (hiddenIndexes.add(index)) {
            rearrange();
        }
    }

    /**
     * Puts the saved child at this index back in its original place among the shown children.
     * Does nothing when it is already shown or the index is not a saved position.
     */
    public void showViewAtIndex(int index) {
        if (index < 0 || index >= savedViews.size()) {
            return;
        }
        if (hiddenIndexes.remove(index)) {
            rearrange();
        }
    }

    private void rearrange() {
        removeAllViews();
        for (int i = 0; i < savedViews.size(); i++) {
            if (!hiddenIndexes.contains(i)) {
                addView(savedViews.get(i));
            }
        }
    }
}
