/*
 * Lists one team's matches as "VS opponent" with round and table. Once VPs exist, the team's IMPs
 * and VPs are shown with its own side first. Flags from the hosting activity's intent decide
 * whether current-round scores and boards are visible to non-admins and whether a lineup can be
 * viewed before results. A tap opens TeamMatchDetailActivity with the match and the computed
 * visibility flags, except for byes.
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
import com.cylatra.abdur.bridgepocket.TeamMatchDetailActivity;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.List;
import java.util.Locale;

public class TeamHistoryAdapter extends RecyclerView.Adapter<TeamHistoryAdapter.ViewHolder> {

    private Context context;
    private List<TeamMatch> matchList;
    /**
     * The team whose side sets the order of names and scores; it must be present, since binding
     * calls equals on it.
     */
    private String teamId;
    private boolean isAdmin;
    /**
     * Round number without the "Round " prefix; when null, no match counts as current.
     */
    private final String currentRound;
    private boolean isShowCurrRoundImpVp;
    private boolean isShowCurrRoundBoards;
    private boolean isAllowPeakLineup;

    public TeamHistoryAdapter(Context context, List<TeamMatch> matchList) {
        this.context = context;
        this.matchList = matchList;

        Activity activity = (Activity) context;
        teamId = activity.getIntent().getStringExtra("ID_TEAM");
        isAdmin = activity.getIntent().getBooleanExtra("IS_ADMIN", false);
        currentRound = activity.getIntent().getStringExtra("CURRENT_ROUND");
        // Both visibility flags default to showing; viewing lineups early defaults to off.
        isShowCurrRoundImpVp = activity.getIntent().getBooleanExtra("SHOW_CURR_ROUND_IMP_VP", true);
        isShowCurrRoundBoards = activity.getIntent().getBooleanExtra("SHOW_CURR_ROUND_BOARDS", true);
        isAllowPeakLineup = activity.getIntent().getBooleanExtra("ALLOW_PEAK_LINEUP", false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_name_desc, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TeamMatch match = matchList.get(position);
        // isHt sets the viewpoint; example: for the visiting team the row reads VS home team, then
        // the visiting IMPs and VPs first.
        boolean isHt = teamId.equals(match.getHtId());
        String name = "VS " + (isHt ? match.getVt() : match.getHt());
        holder.tvName.setText(name);

        String desc = "";
        // Both VPs at zero is treated as not yet scored, so only round and table show.
        if (match.getHtVP() == 0 && match.getVtVP() == 0) {
            desc = match.getRound() + " | Table " + match.getTable();
        } else {
            // IMPs and VPs of the current round stay hidden from non-admins unless enabled
            if (currentRound == null || !match.getRound().replace("Round ", "").equals(currentRound) || isShowCurrRoundImpVp || isAdmin)
                desc = match.getRound() + " | Table " + match.getTable() + " | IMPs " + (isHt ? match.getHtIMP() : match.getVtIMP()) + " - " +
                        (isHt ? match.getVtIMP() : match.getHtIMP()) + " " +
                        String.format(Locale.getDefault(), "| VP %.2f - %.2f", (isHt ? match.getHtVP() : match.getVtVP()), (isHt ? match.getVtVP() : match.getHtVP()));
            else desc = match.getRound() + " | Table " + match.getTable();
        }
        // Example: with currentRound "3", a "Round 3" match loses its scores for non-admins unless
        // SHOW_CURR_ROUND_IMP_VP is set.
        holder.tvDesc.setText(desc);

        holder.itemView.setOnClickListener(view -> {
            // Bye matches, and matches whose details have not loaded, never open a detail screen.
            if (match.getHtId() == null || match.getHtId().equals("bye") || match.getVtId().equals("bye"))
                return ;
            // The match opens if early lineups are allowed, it has VPs, or this team's own lineup
            // field for its side is set.
            if (isAllowPeakLineup || match.getHtVP() != 0 || match.getVtVP() != 0 || (isHt && match.getHtN() != null) || (!isHt && match.getVtN() != null)) {
                // setClass redirects the activity's own intent, so extras such as ID_TEAM and
                // IS_ADMIN go along.
                Intent intent = ((Activity) context).getIntent().setClass(context, TeamMatchDetailActivity.class);
                intent.putExtra("ID_MATCH", match.getId());
                intent.putExtra("TEAM_MATCH", match);
                // Same rule as the row text: the round without "Round " is compared with
                // currentRound, and a current round is hidden unless the flag or admin allows it.
                intent.putExtra("SHOW_IMP_VP", currentRound == null || !match.getRound().replace("Round ", "").equals(currentRound) || isShowCurrRoundImpVp || isAdmin);
                // Boards follow the same rule with their own flag, so scores and boards can be
                // hidden independently.
                intent.putExtra("SHOW_BOARDS", currentRound == null || !match.getRound().replace("Round ", "").equals(currentRound) || isShowCurrRoundBoards || isAdmin);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return matchList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvDesc;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvName = itemView.findViewById(R.id.tvName);
            this.tvDesc = itemView.findViewById(R.id.tvDesc);
        }
    }
}
