/*
 * Shows a list of bidding entries, one row each, with the number text and either a suit icon or an
 * NT label, sizing by width rather than height. NT and XX entries widen the number text to 50 dp,
 * and the last row widens to 70 dp. Each bind first restores visibility, colours, tint and number
 * width from the holder's recorded defaults. It then applies the suit switch and then the number
 * switch, so later steps override earlier ones. The row width is reset in a separate branch at the
 * end.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.BiddingSheet;

import java.util.List;

public class BiddingNorthAdapter extends RecyclerView.Adapter<BiddingNorthAdapter.BiddingNorthViewHolder> {

    private List<BiddingSheet> mBiddingList;
    private Context mContext;

    public BiddingNorthAdapter(List<BiddingSheet> mBiddingList, Context mContext) {
        this.mBiddingList = mBiddingList;
        this.mContext = mContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BiddingNorthAdapter.BiddingNorthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bid_n, parent, false);
        return new BiddingNorthAdapter.BiddingNorthViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BiddingNorthAdapter.BiddingNorthViewHolder holder, int position) {
        BiddingSheet bidding = mBiddingList.get(position);

        // Restoring before the switches matters: a recycled holder may still show white text or a
        // hidden icon, and the switches only set what they change.
        holder.imgSuit.setVisibility(holder.defaultSuitVisibility);
        holder.tvNt.setVisibility(holder.defaultNtVisibility);
        holder.tvNum.setTextColor(holder.defaultNumColors);
        holder.itemView.setBackgroundTintList(holder.defaultTint);
        ViewGroup.LayoutParams numParams = holder.tvNum.getLayoutParams();
        numParams.width = holder.defaultNumWidth;
        holder.tvNum.setLayoutParams(numParams);

        holder.tvNum.setText(bidding.getNum());

        // getSuit() must be non-null, since switching on a null String throws
        // NullPointerException; any other value changes nothing here.
        switch (bidding.getSuit()) {
            case "S":
                holder.imgSuit.setImageResource(R.drawable.ic_spade);
                break;
            case "H":
                holder.imgSuit.setImageResource(R.drawable.ic_heart);
                break;
            case "D":
                holder.imgSuit.setImageResource(R.drawable.ic_diamond);
                break;
            case "C":
                holder.imgSuit.setImageResource(R.drawable.ic_clover);
                break;
            case "NT":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNt.setVisibility(View.VISIBLE);

                float scale1 = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams params1 = holder.tvNum.getLayoutParams();
                // 50 dp in pixels, rounded: at density 1.5, 50 * 1.5 + 0.5 = 75.5, which truncates
                // to 75 px.
                params1.width = (int) (50 * scale1 + 0.5f);
                holder.tvNum.setLayoutParams(params1);

                break;
        }

        // No default case is needed here because the colours and tint were already reset above.
        switch (bidding.getNum()) {
            case "P":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.green_dark_a700)));
                break;
            case "X":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.red_a700)));
                break;
            case "XX":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.blue_a700)));

                float scale = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams params = holder.tvNum.getLayoutParams();
                params.width = (int) (50 * scale + 0.5f);
                holder.tvNum.setLayoutParams(params);

                break;
        }

        // The final row alone is widened to 70 dp; at density 2.0 that is 140.5, rounded down to
        // 140 px.
        if (position == getItemCount()-1) {
            float scale = mContext.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = (int) (70 * scale + 0.5f);
        } else {
            // Every other row takes back the recorded width, undoing a widening left over from
            // when this holder showed the last row.
            holder.itemView.getLayoutParams().width = holder.defaultWidth;
        }

    }

    @Override
    public int getItemCount() {
        return mBiddingList.size();
    }

    /**
     * The final fields are captured once from the freshly inflated views and serve as the reset
     * values on every bind.
     */
    public static class BiddingNorthViewHolder extends RecyclerView.ViewHolder {
        TextView tvNum;
        TextView tvNt;
        AppCompatImageView imgSuit;
        final int defaultSuitVisibility;
        final int defaultNtVisibility;
        final ColorStateList defaultNumColors;
        final ColorStateList defaultTint;
        final int defaultNumWidth;
        final int defaultWidth;

        public BiddingNorthViewHolder(View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tvNum);
            tvNt = itemView.findViewById(R.id.tvNT);
            imgSuit = itemView.findViewById(R.id.imgSuit);
            defaultSuitVisibility = imgSuit.getVisibility();
            defaultNtVisibility = tvNt.getVisibility();
            defaultNumColors = tvNum.getTextColors();
            defaultTint = itemView.getBackgroundTintList();
            defaultNumWidth = tvNum.getLayoutParams().width;
            defaultWidth = itemView.getLayoutParams().width;
        }
    }
}
