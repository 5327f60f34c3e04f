/*
 * Backs a row of text tabs in which the item at positionClicked is drawn in white and every other
 * item in the primary and green theme colours. Clicks go to a single listener, which each view
 * holder attaches to its item view at creation, with the holder set as the view's tag so the
 * listener can find it. Changing positionClicked only stores the index; the new highlight appears
 * after the items are bound again.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;

import java.util.ArrayList;
import java.util.List;

public class TabListAdapter extends RecyclerView.Adapter<TabListAdapter.ViewHolder> {
    private List<String> stringList;
    private int positionClicked;
    private Context mContext;
    /**
     * Collects every holder this adapter has created, recycled or not, and is exposed through
     * getViewHolderList().
     */
    private List<ViewHolder> viewHolderList = new ArrayList<>();

    private View.OnClickListener onItemClickListener;

    public TabListAdapter(List<String> stringList, Context context) {
        this.stringList = stringList;
        this.mContext = context;
        // The first tab starts highlighted.
        setPositionClicked(0);
    }

    public int getPositionClicked() {
        return positionClicked;
    }

    public void setPositionClicked(int positionClicked) {
        this.positionClicked = positionClicked;
    }

    /**
     * Holders read this field only in their constructor, so it must be set before they are
     * created. Holders made earlier keep the listener they captured.
     */
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<ViewHolder> getViewHolderList() {
        return viewHolderList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View listLayout = inflater.inflate(R.layout.list_tab, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(listLayout);
        viewHolderList.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String str = stringList.get(i);
        viewHolder.mTextView.setText(str);

        if (i == getPositionClicked()) {
            viewHolder.accent.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            viewHolder.mTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
        } else {
            viewHolder.accent.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.green_4));
        }
    }

    @Override
    public int getItemCount() {
        return stringList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public TextView accent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.tvBoard);
            accent = itemView.findViewById(R.id.accent);
            // The tag lets the shared click listener get this holder back from the clicked view.
            itemView.setTag(this);
            itemView.setOnClickListener(onItemClickListener);
        }
    }
}
