/*
 * Binds each Tournament's text fields into a list_tournament row and turns a tap into an intent
 * for one of six screens. Two things decide the screen: whether the category contains "Pair" picks
 * the pair or the team screens, and the role looked up in userTournaments picks the director,
 * participant or spectator screen. Every intent carries the tournament id as "ID", and participant
 * intents also carry the stored pair or team id. The adapter keeps the caller's list and map
 * rather than copies, so the caller's changes show once it notifies.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.PairActivity;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.PairKibitzerActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamActivity;
import com.cylatra.abdur.bridgepocket.TeamDirectorActivity;
import com.cylatra.abdur.bridgepocket.TeamKibitzerActivity;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.List;
import java.util.Map;

/**
 * Lists tournaments. userTournaments maps a tournament id to the signed-in user's role in it, as
 * stored under users/<uid>/tournaments: "director", or the id of the user's pair or team. A tap
 * opens the director screen, the player's screen or the spectator's screen by that role, the pair
 * or team kind by the category.
 */
public class TournamentListAdapter extends RecyclerView.Adapter<TournamentListAdapter.ViewHolder> {

    private Context context;
    private List<Tournament> tournamentList;
    /**
     * A tournament missing from this map gives a null role, which leads to a spectator screen.
     */
    private Map<String, String> userTournaments;

    public TournamentListAdapter(Context context, List<Tournament> tournamentList, Map<String, String> userTournaments) {
        this.context = context;
        this.tournamentList = tournamentList;
        this.userTournaments = userTournaments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_tournament, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes the caller's list directly, so that list must not shrink without a
        // notify.
        Tournament tournament = tournamentList.get(position);

        holder.tvName.setText(tournament.getName());
        holder.tvDate.setText(tournament.getDate());
        holder.tvLevel.setText(tournament.getLevel());
        holder.tvCategory.setText(tournament.getCategory());
        holder.tvStatus.setText(tournament.getStatus());
        holder.tvFrom.setText(tournament.getFrom());
        holder.tvLastUpdate.setText(tournament.getLastUpdate());

        // Each bind sets a new listener, so a recycled row opens the tournament it now shows.
        holder.itemView.setOnClickListener(v -> {
            // A row whose details have not arrived yet has no category and opens nothing.
            if (tournament.getCategory() == null) return;

            // The role is looked up at tap time, so changes to the map take effect without
            // rebinding.
            String role = userTournaments.get(tournament.getId());
            Intent intent;
            // A plain substring test: any category containing "Pair", such as "Open Pair", goes to
            // the pair screens, and every other category goes to the team screens.
            if (tournament.getCategory().contains("Pair")) {
                // Called on the literal, so this also works when role is null.
                if ("director".equals(role)) {
                    intent = new Intent(context, PairDirectorActivity.class);
                } else if (role != null) {
                    intent = new Intent(context, PairActivity.class);
                    intent.putExtra("PAIR_ID", role);
                } else {
                    intent = new Intent(context, PairKibitzerActivity.class);
                }
            } else {
                if ("director".equals(role)) {
                    intent = new Intent(context, TeamDirectorActivity.class);
                } else if (role != null) {
                    intent = new Intent(context, TeamActivity.class);
                    intent.putExtra("TEAM_ID", role);
                } else {
                    intent = new Intent(context, TeamKibitzerActivity.class);
                }
            }
            // All six screens receive the tournament id under the same key.
            intent.putExtra("ID", tournament.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return tournamentList.size();
    }

    /**
     * Each holder finds its seven views once, when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvDate, tvLevel, tvCategory, tvStatus, tvFrom, tvLastUpdate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvLevel = itemView.findViewById(R.id.tvLevel);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvFrom = itemView.findViewById(R.id.tvFrom);
            tvLastUpdate = itemView.findViewById(R.id.tvLastUpdate);
        }
    }
}
