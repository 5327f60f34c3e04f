/*
 * Displays a ranked list of pairs in a RecyclerView, with the row layout and figures picked from
 * one scoring string fixed at construction. onCreateViewHolder inflates the layout for "IMPs",
 * "Matchpoints" or "VPs". The inner ViewHolder looks up the views that layout holds.
 * onBindViewHolder then fills rank, pair number, both names and the scoring-specific numbers from
 * the Pair at that position. setPairList only replaces the list reference and triggers no redraw
 * by itself.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Pair;

import java.io.Serializable;
import java.util.List;

public class PairRankAdapter extends RecyclerView.Adapter<PairRankAdapter.ViewHolder> implements Serializable {

    private List<Pair> pairList;
    /**
     * Compared by exact string equality in all three callbacks; only "IMPs", "Matchpoints" or
     * "VPs" lead to a row layout being inflated.
     */
    private String scoring;

    public PairRankAdapter(List<Pair> pairList, String scoring) {
        this.pairList = pairList;
        this.scoring = scoring;
    }

    public List<Pair> getPairList() {
        return pairList;
    }

    public void setPairList(List<Pair> pairList) {
        this.pairList = pairList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (scoring.equals("IMPs")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rank_imp, parent, false);
        } else if (scoring.equals("Matchpoints")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rank_mp, parent, false);
        } else if (scoring.equals("VPs")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rank_vp, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair pair = pairList.get(position);
        holder.tvRank.setText(String.valueOf(pair.getRank()));
        holder.tvNum.setText(String.valueOf(pair.getPairNum()));
        holder.tvName1.setText("- " + pair.getName1());
        holder.tvName2.setText("- " + pair.getName2());

        if (scoring.equals("IMPs")) {
            // IMP scoring reuses the percentage view for the IMP total, formatted to two decimals
            // in the default locale.
            holder.tvPercentage.setText(String.format("%.2f", pair.getIMP()));
        } else if (scoring.equals("Matchpoints")) {
            holder.tvMp.setText(String.valueOf(pair.getMP()));
            holder.tvMaxMp.setText(String.valueOf(pair.getMaxMP()));
            holder.tvPercentage.setText(String.format("%.2f",pair.getPercentage()));
        } else if (scoring.equals("VPs")) {
            holder.tvVp.setText(String.format("%.2f",pair.getTotalVP()));
            // Quotient of IMPs won over IMPs lost, computed as a double; for 120 won and 80 lost
            // it shows 1.5000.
            holder.tvQuo.setText(String.format("%.4f",(pair.getTotalImpWe()*1.0/pair.getTotalImpThey())));
        }

    }

    @Override
    public int getItemCount() {
        return pairList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fields not used by this row's scoring stay null. onBindViewHolder only touches the
         * fields that match the same scoring, so the branches here and there must stay aligned.
         */
        public TextView tvRank, tvNum, tvName1, tvName2, tvPercentage, tvMp, tvMaxMp, tvVp, tvQuo;

        public ViewHolder(View itemView) {
            super(itemView);

            tvRank = itemView.findViewById(R.id.rank);
            tvNum= itemView.findViewById(R.id.tvNum);
            tvName1 = itemView.findViewById(R.id.name1);
            tvName2 = itemView.findViewById(R.id.name2);
            tvPercentage= itemView.findViewById(R.id.percentage);

            // ViewHolder is an inner class, so it reads the adapter's scoring to decide which
            // extra views the inflated layout carries.
            if (scoring.equals("Matchpoints")) {
                tvMp = itemView.findViewById(R.id.mp);
                tvMaxMp = itemView.findViewById(R.id.maxMP);
            } else if(scoring.equals("VPs")) {
                tvVp= itemView.findViewById(R.id.tvVP);
                tvQuo= itemView.findViewById(R.id.tvQuo);
            }
        }
    }
}
