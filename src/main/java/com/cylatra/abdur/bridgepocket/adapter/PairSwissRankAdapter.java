/*
 * Displays pairs in a Swiss-event ranking. The row layout comes from the scoring string, and the
 * VP and Butler figures come from the pair's score for one chosen round. onCreateViewHolder picks
 * one of four layouts, and the inner ViewHolder looks up only the views that layout holds. In
 * onBindViewHolder, the IMP and Matchpoint rows use pair-level totals. The VP and Butler rows look
 * up the SwissPairScore keyed by round and overwrite the pair-level rank with that round's rank.
 * The context field is needed only to resolve the colours that mark each last match as a gain or a
 * loss.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissPairScore;

import java.io.Serializable;
import java.util.List;

public class PairSwissRankAdapter extends RecyclerView.Adapter<PairSwissRankAdapter.ViewHolder> implements Serializable {

    /**
     * Kept to resolve colour resources in onBindViewHolder; the inflater uses the parent's context
     * instead.
     */
    private Context context;
    private List<Pair> pairList;
    /**
     * round is the key into each pair's map of per-round Swiss scores; scoring picks the layout
     * and branch as exact strings.
     */
    private String scoring, round;

    public PairSwissRankAdapter(Context context, List<Pair> pairList, String scoring, String round) {
        this.context = context;
        this.pairList = pairList;
        this.scoring = scoring;
        this.round = round;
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
        } else if (scoring.equals("Butler")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rank_butler, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair pair = pairList.get(position);
        holder.tvRank.setText(String.valueOf(pair.getRank()));
        holder.tvNum.setText(String.valueOf(pair.getPairNum()));
        String name1 = "- " + pair.getName1();
        String name2 = "- " + pair.getName2();
        holder.tvName1.setText(name1);
        holder.tvName2.setText(name2);

        if (scoring.equals("IMPs")) {
            holder.tvPercentage.setText(String.format("%.2f", pair.getIMP()));
        } else if (scoring.equals("Matchpoints")) {
            holder.tvMp.setText(String.valueOf(pair.getMP()));
            holder.tvMaxMp.setText(String.valueOf(pair.getMaxMP()));
            holder.tvPercentage.setText(String.format("%.2f",pair.getPercentage()));
        } else if (scoring.equals("VPs")) {

            // A pair with no entry for this round yields null. Each VP field below then falls back
            // to zero rather than skipping the row.
            SwissPairScore sps = pair.getSwissPairScores().get(round);

            // The round's rank replaces the pair-level rank set just above, so the list shows
            // standings as of that round.
            holder.tvRank.setText(String.valueOf(sps != null ? sps.getRank() : 0));
            holder.tvVp.setText(String.format("%.2f",sps != null ? sps.getTotalVP() : 0.0));
            // VPs from the last match, always shown with a leading plus, for example "(+12.50)".
            holder.tvVpLastMatch.setText(String.format("(+%.2f)",sps != null ? sps.getVp() : 0.0));

            if (sps != null) {
                // A match worth 10 VPs or more is coloured with the primary colour, and anything
                // lower in red; 9.99 shows red, 10.00 primary.
                if (sps.getVp() >= 10) {
                    holder.tvVpLastMatch.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
                } else {
                    holder.tvVpLastMatch.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_a700)));
                }
            } else {
                // A missing round score shows "(+0.00)" in red, the same as a losing match.
                holder.tvVpLastMatch.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_a700)));
            }


            long totalImpWe = sps != null ? sps.getTotalImpWe() : 0;
            long totalImpThey = sps != null ? sps.getTotalImpThey() : 0;
            // Running quotient of IMPs won over IMPs lost up to this round; 150 won and 100 lost
            // gives 1.5000, and a missing score shows 0.0000.
            holder.tvQuo.setText(String.format("%.4f",sps != null ? (totalImpWe*1.0/totalImpThey) : 0.0));

            long we = sps != null ? sps.getImpWe() : 0;
            long they = sps != null ? sps.getImpThey() : 0;
            // Signed IMP margin of the last match. The plus is added only for a positive
            // difference, and a negative one carries its own minus: 35 against 20 shows "(+15)",
            // 10 against 25 shows "(-15)", and a tie shows "(0)".
            String score = "(" + ((we - they) > 0 ? "+" : "") + (we -they) + ")";

            holder.tvImpLastMatch.setText(score);

            // A tie counts as non-negative, so "(0)" takes the primary colour, not red.
            if((we - they) >= 0) {
                holder.tvImpLastMatch.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
            } else {
                holder.tvImpLastMatch.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_a700)));
            }

        } else if (scoring.equals("Butler")) {
            SwissPairScore sps = pair.getSwissPairScores().get(round);

            // Without a score for this round, the row keeps the pair-level rank set above and the
            // Butler fields are cleared.
            if (sps == null) {
                holder.tvBoardPlayed.setText("");
                holder.tvButler.setText("");
                return;
            }

            // As in the VP branch, the round's rank overwrites the pair-level rank.
            holder.tvRank.setText(String.valueOf(sps.getRank()));

            holder.tvBoardPlayed.setText(String.valueOf(sps.getTotalBoardPlayed()));
            // Butler average is total IMPs won divided by boards played, as a double; 48 IMPs over
            // 24 boards shows 2.00.
            holder.tvButler.setText(String.format("%.2f", (sps.getTotalImpWe() * 1.0) / sps.getTotalBoardPlayed()));

        }

    }

    @Override
    public int getItemCount() {
        return pairList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRank, tvNum, tvName1, tvName2, tvPercentage, tvMp, tvMaxMp, tvVp, tvQuo, tvVpLastMatch, tvImpLastMatch, tvButler, tvBoardPlayed;

        public ViewHolder(View itemView) {
            super(itemView);

            tvRank = itemView.findViewById(R.id.rank);
            tvNum= itemView.findViewById(R.id.tvNum);
            tvName1 = itemView.findViewById(R.id.name1);
            tvName2 = itemView.findViewById(R.id.name2);
            tvPercentage= itemView.findViewById(R.id.percentage);

            // Only the views for the current scoring are looked up; the others remain null and are
            // read only in their own branch of onBindViewHolder.
            if (scoring.equals("Matchpoints")) {
                tvMp = itemView.findViewById(R.id.mp);
                tvMaxMp = itemView.findViewById(R.id.maxMP);
            } else if(scoring.equals("VPs")) {
                tvVp= itemView.findViewById(R.id.tvVP);
                tvQuo= itemView.findViewById(R.id.tvQuo);
                tvVpLastMatch= itemView.findViewById(R.id.tvVPLastMatch);
                tvImpLastMatch= itemView.findViewById(R.id.tvIMPLastMatch);
            } else if (scoring.equals("Butler")) {
                tvButler= itemView.findViewById(R.id.tvButler);
                tvBoardPlayed= itemView.findViewById(R.id.tvBoardPlayed);
            }
        }
    }
}
