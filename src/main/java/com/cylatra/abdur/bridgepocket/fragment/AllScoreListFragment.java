/*
 * Shows every score entered for one board of a tournament and keeps the list current through a
 * value listener. The tournament id and movement come from the host activity's intent, and the
 * round and board come from the arguments set by newInstance. getScoresReference combines them, so
 * attaching and detaching always target the same node. The listener is attached in onResume and on
 * pull-to-refresh and removed in onPause, and each update rebuilds and sorts the whole list.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.AllScoreListAdapter;
import com.cylatra.abdur.bridgepocket.object.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Live list of all scores entered for one board, read from scores/<tour>/<board>, or from
 * scores/<tour>/<round>/<board> in Swiss movements.
 */
public class AllScoreListFragment extends Fragment {

    private SwipeRefreshLayout swipeContainer;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled, never
     * replaced.
     */
    private List<Score> scoreList = new ArrayList<>();
    private AllScoreListAdapter adapter;
    private DatabaseReference databaseReference;
    /**
     * Holds the listener attached last; onPause and refresh remove this exact object.
     */
    private ValueEventListener valueEventListener;
    private static final String KEY_ROUND = "round", KEY_BOARD = "board";
    private String tourId, round, board, movement;

    public AllScoreListFragment() {
        // Required empty public constructor
    }

    /**
     * Round and board travel as strings; the round is needed even outside Swiss movements, because
     * the adapter receives it.
     */
    public static AllScoreListFragment newInstance(String round, String board) {
        AllScoreListFragment fragment = new AllScoreListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        args.putString(KEY_BOARD, board);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_score_list, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The host activity's intent must carry "ID" and "MOVEMENT"; both are read on each view
        // creation.
        tourId = getActivity().getIntent().getStringExtra("ID");
        movement = getActivity().getIntent().getStringExtra("MOVEMENT");
        round = getArguments().getString(KEY_ROUND);
        board = getArguments().getString(KEY_BOARD);
        setViews(view);
        setRecyclerView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner runs until the first callback arrives.
        swipeContainer.setRefreshing(true);
        loadScores();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches by the same object that was attached; otherwise updates would keep arriving
        // while the fragment is hidden.
        getScoresReference().removeEventListener(valueEventListener);
    }

    private void setViews(View v){
        swipeContainer = (SwipeRefreshLayout)v.findViewById(R.id.swipeContainer);
        // Pull-to-refresh attaches the score listener again, so the old one is removed first.
        swipeContainer.setOnRefreshListener(() -> {
            getScoresReference().removeEventListener(valueEventListener);
            // Re-runs onResume's body: the spinner is shown again and loadScores attaches a fresh
            // listener.
            onResume();
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View v){
        RecyclerView rv = (RecyclerView)v.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        // The list is drawn from its last element at the top, so the highest NS score comes first.
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        rv.setLayoutManager(llm);
        // The adapter also receives the round for its rows.
        adapter = new AllScoreListAdapter(getContext(), scoreList, round);
        rv.setAdapter(adapter);
    }

    /**
     * Builds the board's path. For tour "t1", round "2" and board "5" this gives scores/t1/5, or
     * scores/t1/2/5 when the movement contains "swiss_".
     */
    private DatabaseReference getScoresReference() {
        DatabaseReference reference = databaseReference.child("scores").child(tourId);
        if (movement.contains("swiss_")) {
            reference = reference.child(round);
        }
        return reference.child(board);
    }

    public void loadScores(){
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotDetail) {
                // Each callback brings the whole node, so the list is rebuilt from scratch; an
                // empty or deleted node gives an empty list.
                scoreList.clear();
                for (DataSnapshot postSnapshot: snapshotDetail.getChildren()) {
                    // Each child becomes one Score; the child keys are not kept.
                    Score score = postSnapshot.getValue(Score.class);
                    scoreList.add(score);
                }
                // Sorted ascending by Score's compareTo, and the reversed layout then draws the
                // end of the list on top.
                Collections.sort(scoreList);
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancel the list keeps its previous contents; only the spinner stops.
                swipeContainer.setRefreshing(false);

            }
        };
        getScoresReference().addValueEventListener(valueEventListener);
    }
}
