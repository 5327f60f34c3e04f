/*
 * Shows a list of contract names in alternating row colours and routes row clicks to one listener
 * supplied by the caller. Each holder tags its row view with itself, so the listener can recover
 * the holder from the clicked view. The listener is read when a holder is created, so
 * setOnItemClickListener must be called before the list first lays out rows.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Contract;

import java.util.List;

public class BidConventionAdapter extends RecyclerView.Adapter<BidConventionAdapter.BidViewHolder>{

    private Context mContext;
    private List<Contract> bidList;
    private View.OnClickListener onItemClickListener;

    public BidConventionAdapter(Context mContext, List<Contract> bidList) {
        this.mContext = mContext;
        this.bidList = bidList;
    }

    @Override
    public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_conv_bid, parent, false);
        return new BidViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BidViewHolder holder, int position) {
        Contract contract = bidList.get(position);
        holder.mTextView.setText(contract.getName());

        // Odd positions get the yellow tint and even positions white; for example, position 3 is
        // tinted and position 4 is white. Both branches set a tint, so a recycled row never keeps
        // a stale colour.
        if(position%2==1){
            holder.container.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E6DA7A")));
        }else{
            holder.container.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(android.R.color.white)));
        }

    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    public class BidViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView;
        private View container;

        public BidViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.text);
            container = itemView.findViewById(R.id.container);
            itemView.setTag(this);
            itemView.setOnClickListener(onItemClickListener);
        }
    }

    /**
     * Affects only holders created afterwards; existing rows keep whatever listener they were
     * built with.
     */
    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        onItemClickListener = itemClickListener;
    }

}
