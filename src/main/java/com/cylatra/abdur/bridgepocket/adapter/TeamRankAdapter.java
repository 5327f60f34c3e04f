/*
 * Binds teams to ranking rows for one round, showing each team's rank, total VP and IMP quotient
 * from the TeamScore stored under that round key, and opening TeamHistoryActivity when a row is
 * tapped. The hosting Activity's intent supplies the current round, the admin flag and the
 * show-current-round flag, so the adapter must be created with an Activity as its context. When
 * the viewer may not see the round, the name, rank, VP and quotient are left blank, but the row
 * can still be tapped.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamHistoryActivity;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamScore;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class TeamRankAdapter extends RecyclerView.Adapter<TeamRankAdapter.ViewHolder> implements Serializable {

    private final Context context;
    private List<Team> teamList;
    private final String round;
    /**
     * Read once at construction from the CURRENT_ROUND extra; when it is null the past-round test
     * below is false, so only the admin and show flags can reveal names.
     */
    private final String currentRound;
    private final boolean isAdmin;

    public TeamRankAdapter(Context context, List<Team> teamList, String round) {
        this.context = context;
        this.teamList = teamList;
        this.round = round;
        this.currentRound = ((Activity)context).getIntent().getStringExtra("CURRENT_ROUND");
        this.isAdmin = ((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvRank;
        private final TextView tvName;
        private final TextView tvVp;
        private final TextView tvQuo;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvName = itemView.findViewById(R.id.tvName);
            tvVp = itemView.findViewById(R.id.tvVp);
            tvQuo = itemView.findViewById(R.id.tvQuo);
        }
    }

    @NonNull
    @Override
    public TeamRankAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_team_rank, parent, false);
        return new TeamRankAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamRankAdapter.ViewHolder holder, int position) {
        // Read on every bind, defaulting to true when the extra is absent. The past-round test
        // runs only if both flags are false: round "Round 2" with currentRound "3" parses 2 < 3
        // and reveals the row, while round text that is not "Round " plus digits makes parseInt
        // throw.
        final boolean showCurrRoundImpVp = ((Activity)context).getIntent().getBooleanExtra("SHOW_CURR_ROUND_IMP_VP", true);
        // Non-admins only see results of the current round when allowed, otherwise only past rounds
        final boolean showTeamName = ((isAdmin) || (showCurrRoundImpVp) || ((currentRound != null) &&
                (Integer.parseInt(round.replace("Round ", "")) < Integer.parseInt(currentRound))));
        final Team team = teamList.get(position);
        holder.tvName.setText(showTeamName ? team.getTeamName() : "");

        holder.itemView.setOnClickListener(view -> {
            // Reuses this screen's own intent with only its class switched, so extras already on
            // it, such as CURRENT_ROUND and IS_ADMIN, travel to TeamHistoryActivity along with the
            // team id and name.
            Intent intent = ((Activity)context).getIntent().setClass(context, TeamHistoryActivity.class);
            intent.putExtra("ID_TEAM", team.getId());
            intent.putExtra("NAME_TEAM", team.getTeamName());
            context.startActivity(intent);
        });
        // Scores are keyed by the round label, the same string held in the round field.
        TeamScore teamScore = team.getTeamScores().get(round);
        // A team with no score for this round returns here, after its name and click handler are
        // set and with rank, VP and quotient cleared.
        if (teamScore == null) {
            holder.tvRank.setText("");
            holder.tvVp.setText("");
            holder.tvQuo.setText("");
            return;
        }

        String rank = (showTeamName) ? String.valueOf(teamScore.getRank()) : "";
        String vpString = (showTeamName) ? String.format(Locale.getDefault(),"%.2f", teamScore.getTotalVp()) : "";
        // Total IMPs won are divided by total IMPs lost in double arithmetic, so 120 and 80 print
        // 1.5000; a zero divisor yields Infinity or NaN text rather than an exception.
        String quotient = (showTeamName) ? String.format(Locale.getDefault(),"%.4f", 1.0 * teamScore.getTotalImpWe() / teamScore.getTotalImpThey()) : "";

        holder.tvRank.setText(rank);
        holder.tvVp.setText(vpString);
        holder.tvQuo.setText(quotient);
    }


    @Override
    public int getItemCount() { return teamList.size(); }

    public List<Team> getTeamList() { return teamList; }

    /**
     * Swaps only the list reference; rows refresh only after the caller notifies the adapter.
     */
    public void setTeamList(List<Team> teamList){ this.teamList = teamList; }
}
