/*
 * Shows a list of bidding entries, one row each, with the number text plus a suit icon or an NT
 * label. Each holder records its inflated text colours, tint, number height and row height.
 * Because rows are recycled, onBindViewHolder puts those recorded values back, either at the start
 * or in the branches that apply entry-specific changes. Entries numbered P, X and XX hide the suit
 * icon and use white text on a coloured tint. The last row is made 70 dp tall, and other rows undo
 * that by restoring the recorded height.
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

public class BiddingEastAdapter extends RecyclerView.Adapter<BiddingEastAdapter.BiddingEastViewHolder> {

    private List<BiddingSheet> mBiddingList;
    private Context mContext;

    public BiddingEastAdapter(List<BiddingSheet> mBiddingList, Context mContext) {
        this.mBiddingList = mBiddingList;
        this.mContext = mContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BiddingEastAdapter.BiddingEastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bid_e, parent, false);
        return new BiddingEastAdapter.BiddingEastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BiddingEastAdapter.BiddingEastViewHolder holder, int position) {
        BiddingSheet bidding = mBiddingList.get(position);

        holder.tvNum.setText(bidding.getNum());

        // Reset the suit and NT views and the number height first, so a recycled row from an NT or
        // XX entry does not keep its hidden icon or its 50 dp height.
        holder.imgSuit.setVisibility(View.VISIBLE);
        holder.tvNt.setVisibility(View.GONE);
        ViewGroup.LayoutParams numParams = holder.tvNum.getLayoutParams();
        numParams.height = holder.numHeight;
        holder.tvNum.setLayoutParams(numParams);

        // getSuit() must not be null, because a switch on a null String throws
        // NullPointerException. Any value other than these five leaves the image drawable as inflated.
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

                float scale = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams params = holder.tvNum.getLayoutParams();
                // Converts 50 dp to pixels rounded to nearest: at density 2.0, 50 * 2.0 + 0.5 =
                // 100.5, which truncates to 100 px.
                params.height = (int) (50 * scale + 0.5f);
                holder.tvNum.setLayoutParams(params);

                break;
        }

        // Like the suit switch, this needs a non-null number. It runs second, so for P, X or XX it
        // hides the icon even if the suit case showed it.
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
                params.height = (int) (50 * scale + 0.5f);
                holder.tvNum.setLayoutParams(params);

                break;
            default:
                // Any other number restores the colours recorded at inflation, undoing a previous
                // P, X or XX bind.
                holder.tvNum.setTextColor(holder.numColors);
                holder.itemView.setBackgroundTintList(holder.bgTint);
                break;
        }

        // Only the final row is enlarged: 70 dp at density 3.0 gives 70 * 3.0 + 0.5 = 210.5,
        // truncated to 210 px.
        if (position == getItemCount()-1) {
            float scale = mContext.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = (int) (70 * scale + 0.5f);
        } else {
            // Other rows get back the height captured at inflation, undoing the enlargement if
            // this holder last showed the final row.
            holder.itemView.getLayoutParams().height = holder.rowHeight;
        }

    }

    @Override
    public int getItemCount() {
        return mBiddingList.size();
    }

    /**
     * Static, so it holds no adapter reference. The extra fields are snapshots of the inflated
     * layout, taken before any bind changes it.
     */
    public static class BiddingEastViewHolder extends RecyclerView.ViewHolder {
        TextView tvNum;
        TextView tvNt;
        AppCompatImageView imgSuit;
        ColorStateList numColors;
        ColorStateList bgTint;
        int numHeight;
        int rowHeight;

        public BiddingEastViewHolder(View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tvNum);
            tvNt = itemView.findViewById(R.id.tvNT);
            imgSuit = itemView.findViewById(R.id.imgSuit);
            numColors = tvNum.getTextColors();
            bgTint = itemView.getBackgroundTintList();
            numHeight = tvNum.getLayoutParams().height;
            rowHeight = itemView.getLayoutParams().height;
        }
    }
}
