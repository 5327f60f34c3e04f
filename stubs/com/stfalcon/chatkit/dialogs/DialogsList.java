// Stand-in for ChatKit's DialogsList: a vertical RecyclerView of dialogs.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DialogsList extends RecyclerView {
    public DialogsList(Context context, AttributeSet attrs) {
        // ChatKit's dialog-list style attributes are not read; only RecyclerView's own attributes
        // apply.
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, VERTICAL, false));
    }
}
