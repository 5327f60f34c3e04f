/*
 * Binds a list of BiddingSheet bids to rows inflated from list_bid_w for a RecyclerView. Each view
 * holder records the row's layout defaults when it is created, and each bind first writes those
 * defaults back before applying the bid's look, so a recycled row does not keep a height, text
 * color, tint or visibility set for an earlier bid. The suit chooses the icon, or for "NT" swaps
 * the icon for a text label. The number "P", "X" or "XX" hides the icon and tints the row, and the
 * final row of the list is drawn taller.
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

public class BiddingWestAdapter extends RecyclerView.Adapter<BiddingWestAdapter.BiddingWestViewHolder> {

    /**
     * Held by reference: positions from the RecyclerView index straight into this list, and its
     * size decides which row counts as last.
     */
    private List<BiddingSheet> mBiddingList;
    /**
     * Supplies the colors and the display density used to turn dp values into pixels.
     */
    private Context mContext;

    public BiddingWestAdapter(List<BiddingSheet> biddingList, Context context) {
        this.mBiddingList = biddingList;
        this.mContext = context;
    }

    /**
     * Keeps the row's views together with the default values recorded when the row was created.
     */
    public static class BiddingWestViewHolder extends RecyclerView.ViewHolder {
        TextView tvNum;
        TextView tvNt;
        AppCompatImageView imgSuit;

        public BiddingWestViewHolder(View itemView) {
            super(itemView);
            tvNum = (TextView) itemView.findViewById(R.id.tvNum);
            tvNt = (TextView) itemView.findViewById(R.id.tvNT);
            imgSuit = (AppCompatImageView) itemView.findViewById(R.id.imgSuit);
            // Captured right after inflation and before any bind changes them, so these hold the
            // layout's own values; onBindViewHolder writes them back on every bind.
            numHeight = tvNum.getLayoutParams().height;
            rowHeight = itemView.getLayoutParams().height;
            suitVisibility = imgSuit.getVisibility();
            ntVisibility = tvNt.getVisibility();
            numColors = tvNum.getTextColors();
            rowTint = itemView.getBackgroundTintList();
        }

        int numHeight;
        int rowHeight;
        int suitVisibility;
        int ntVisibility;
        ColorStateList numColors;
        ColorStateList rowTint;
    }

    @Override
    public BiddingWestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater gets the parent but does not attach to it, so the root view receives layout
        // params sized for the RecyclerView, which the holder reads at once for the row height.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_bid_w, parent, false);
        return new BiddingWestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BiddingWestViewHolder holder, int position) {
        // getSuit() and getNum() must not be null, because a switch on a null String throws
        // NullPointerException. Values not listed in a switch leave that row's views at their layout defaults.
        BiddingSheet biddingSheet = mBiddingList.get(position);
        holder.tvNum.setText(biddingSheet.getNum());
        // Reset to the captured defaults first; the two switches below then change only what this
        // bid needs.
        holder.imgSuit.setVisibility(holder.suitVisibility);
        holder.tvNt.setVisibility(holder.ntVisibility);
        holder.tvNum.setTextColor(holder.numColors);
        holder.itemView.setBackgroundTintList(holder.rowTint);
        ViewGroup.LayoutParams numParams = holder.tvNum.getLayoutParams();
        numParams.height = holder.numHeight;
        holder.tvNum.setLayoutParams(numParams);
        // Matching is by string equality, so "NT" never falls into a single-letter case; a suit
        // outside these five sets no image.
        switch (biddingSheet.getSuit()) {
            case "H":
                holder.imgSuit.setImageResource(R.drawable.ic_heart);
                break;
            case "D":
                holder.imgSuit.setImageResource(R.drawable.ic_diamond);
                break;
            case "S":
                holder.imgSuit.setImageResource(R.drawable.ic_spade);
                break;
            case "C":
                holder.imgSuit.setImageResource(R.drawable.ic_clover);
                break;
            // For "NT" the icon gives way to the tvNt label and the number is made 50dp tall; the
            // reset at the top of the next bind undoes this.
            case "NT":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNt.setVisibility(View.VISIBLE);

                // 50dp converted to pixels
                final float scale = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams layoutParams = holder.tvNum.getLayoutParams();
                // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 50 *
                // 2.0 + 0.5 = 100.5, giving 100 px; at density 1.5 it is 75.5, giving 75 px.
                layoutParams.height = (int) (50 * scale + 0.5f);

                holder.tvNum.setLayoutParams(layoutParams);
                break;
        }
        // Runs after the suit switch, so for "P", "X" and "XX" hiding the icon overrides whatever
        // the suit chose; each case turns the number white and tints the row, and "XX" also gets
        // the 50dp number height.
        switch (biddingSheet.getNum()) {
            case "P":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(
                        mContext.getResources().getColor(R.color.green_dark_a700)));
                break;
            case "X":
                holder.imgSuit.setVisibility(View.GONE);
                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(
                        mContext.getResources().getColor(R.color.red_a700)));
                break;
            case "XX":
                holder.imgSuit.setVisibility(View.GONE);

                final float scale = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams layoutParams = holder.tvNum.getLayoutParams();
                layoutParams.height = (int) (50 * scale + 0.5f);

                holder.tvNum.setLayoutParams(layoutParams);

                holder.tvNum.setTextColor(mContext.getResources().getColor(android.R.color.white));
                holder.itemView.setBackgroundTintList(ColorStateList.valueOf(
                        mContext.getResources().getColor(R.color.blue_a700)));
                break;
        }

        // The last row gets extra height
        if (position == mBiddingList.size() - 1) {
            // Example: at density 3.0 the last row is 70 * 3.0 + 0.5 = 210.5, cast to 210 px.
            final float scale = mContext.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = (int) (70 * scale + 0.5f);
        } else {
            // Every other row gets its captured height back, so a holder that was tall as the last
            // row does not stay tall when rebound at another position.
            holder.itemView.getLayoutParams().height = holder.rowHeight;
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the list, so whoever changes the list must notify the adapter for the
        // rows to update.
        return mBiddingList.size();
    }
}
