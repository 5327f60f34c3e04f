/*
 * Shows a list of bidding entries, one row each, with the number text and either a suit icon or an
 * NT label. Each holder records the inflated visibility, text colours, tint, number width and row
 * width. Every bind restores all of these before applying the suit switch and then the number
 * switch. NT and XX entries widen the number text to 50 dp. P, X and XX hide the icon and use
 * white text on a green, red or blue tint, and the final row widens to 70 dp. Because the row
 * width is reset at the start of each bind, only the last row needs its own branch.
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

public class BiddingSouthAdapter extends RecyclerView.Adapter<BiddingSouthAdapter.BiddingSouthViewHolder> {

    private List<BiddingSheet> mBiddingList;
    private Context mContext;

    public BiddingSouthAdapter(List<BiddingSheet> mBiddingList, Context mContext) {
        this.mBiddingList = mBiddingList;
        this.mContext = mContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BiddingSouthAdapter.BiddingSouthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bid_s, parent, false);
        return new BiddingSouthAdapter.BiddingSouthViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BiddingSouthAdapter.BiddingSouthViewHolder holder, int position) {
        BiddingSheet bidding = mBiddingList.get(position);

        // The text is set before the reset, which touches only visibility, colours, tint and
        // widths, so the text survives it.
        holder.tvNum.setText(bidding.getNum());

        // Restore the inflated state, since a recycled holder may carry changes from its last call.
        holder.imgSuit.setVisibility(holder.defaultSuitVisibility);
        holder.tvNt.setVisibility(holder.defaultNtVisibility);
        holder.tvNum.setTextColor(holder.defaultTextColors);
        holder.itemView.setBackgroundTintList(holder.defaultTint);
        ViewGroup.LayoutParams numParams = holder.tvNum.getLayoutParams();
        numParams.width = holder.defaultNumWidth;
        holder.tvNum.setLayoutParams(numParams);
        // Resetting the row width here is what lets the last-row check below skip an else branch.
        ViewGroup.LayoutParams itemParams = holder.itemView.getLayoutParams();
        itemParams.width = holder.defaultItemWidth;
        holder.itemView.setLayoutParams(itemParams);

        // The suit must be non-null, as a switch on a null String throws NullPointerException;
        // values other than these five change nothing.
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
                // Rounds 50 dp to pixels: at density 2.625, 50 * 2.625 + 0.5 = 131.75, which
                // truncates to 131 px.
                params1.width = (int) (50 * scale1 + 0.5f);
                holder.tvNum.setLayoutParams(params1);

                break;
        }

        // Runs after the suit switch, so a P, X or XX entry hides the icon whatever suit it
        // carries, and XX also widens the number like NT does.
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

        // Only the final row is widened: 70 dp at density 3.0 is 70 * 3.0 + 0.5 = 210.5, so 210
        // px.
        if (position == getItemCount()-1) {
            float scale = mContext.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = (int) (70 * scale + 0.5f);
        }

    }

    @Override
    public int getItemCount() {
        return mBiddingList.size();
    }

    /**
     * Static, holding only views and the snapshot of their inflated state that each bind restores.
     */
    public static class BiddingSouthViewHolder extends RecyclerView.ViewHolder {
        TextView tvNum;
        TextView tvNt;
        AppCompatImageView imgSuit;
        final int defaultSuitVisibility;
        final int defaultNtVisibility;
        final ColorStateList defaultTextColors;
        final ColorStateList defaultTint;
        final int defaultNumWidth;
        final int defaultItemWidth;

        public BiddingSouthViewHolder(View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tvNum);
            tvNt = itemView.findViewById(R.id.tvNT);
            imgSuit = itemView.findViewById(R.id.imgSuit);
            defaultSuitVisibility = imgSuit.getVisibility();
            defaultNtVisibility = tvNt.getVisibility();
            defaultTextColors = tvNum.getTextColors();
            defaultTint = itemView.getBackgroundTintList();
            defaultNumWidth = tvNum.getLayoutParams().width;
            defaultItemWidth = itemView.getLayoutParams().width;
        }
    }
}
