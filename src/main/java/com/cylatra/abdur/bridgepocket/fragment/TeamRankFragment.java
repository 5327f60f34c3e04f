/*
 * Shows team rankings for one round in a list whose adapter is supplied by the caller through
 * newInstance, so the rows come from that adapter rather than from this fragment. The round and
 * adapter travel in the arguments Bundle and are read back in onCreateView, while the tournament
 * id comes from the activity's intent. onPause detaches a listener on the tournament's teams node
 * and any per-team score listener held by the teams in teamList.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.TeamRankAdapter;
import com.cylatra.abdur.bridgepocket.object.Team;

import java.util.ArrayList;
import java.util.List;

public class TeamRankFragment extends Fragment {

    private static final String KEY_ROUND = "round";
    /**
     * Argument key under which the adapter is stored; it only needs to match between newInstance
     * and onCreateView.
     */
    private static final String KEY_RANK_ADAPTER = "pairRankAdapter";
    private SwipeRefreshLayout swipeContainer;

    private DatabaseReference databaseReference;
    private String tourId;
    private String round;
    private TeamRankAdapter adapter;
    private ValueEventListener teamListener;
    private List<Team> teamList = new ArrayList<>();

    public TeamRankFragment() {
    }

    /**
     * Passing the adapter through putSerializable requires TeamRankAdapter to be Serializable.
     * Keeping both values in the arguments lets the fragment read them again when the system
     * recreates it.
     */
    public static TeamRankFragment newInstance(String round, TeamRankAdapter adapter) {
        TeamRankFragment fragment = new TeamRankFragment();
        Bundle argument = new Bundle();
        argument.putString(KEY_ROUND, round);
        argument.putSerializable(KEY_RANK_ADAPTER, adapter);
        fragment.setArguments(argument);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_rank, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getActivity().getIntent().getStringExtra("ID");
        round = getArguments().getString(KEY_ROUND);
        adapter = (TeamRankAdapter) getArguments().getSerializable(KEY_RANK_ADAPTER);

        setViews(view);
        setRecyclerView(view);
        return view;
    }

    private void setViews(View view) {
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Pulling to refresh reloads nothing here; it only stops the spinner.
        swipeContainer.setOnRefreshListener(() -> swipeContainer.setRefreshing(false));
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        if (teamListener != null)
            databaseReference.child("teams").child(tourId).removeEventListener(teamListener);
        // Each score listener sits at teamScore/tourId/teamId/round, so the same round string must
        // be used here as when it was attached, or the remove has no effect.
        for (Team team : teamList) {
            if (team.getScoreListener() != null)
                databaseReference.child("teamScore").child(tourId)
                        .child(team.getId()).child(round).removeEventListener(team.getScoreListener());
        }
        super.onPause();
    }
}
