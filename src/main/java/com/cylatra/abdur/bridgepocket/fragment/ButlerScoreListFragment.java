/*
 * Lists every score recorded for one board of one round, read live from scores/tourId/round/board.
 * The round and board come from the fragment arguments, and the tournament details come from the
 * host activity's intent. onResume shows the refresh spinner and attaches a listener, and onPause
 * detaches it. Swipe-to-refresh reruns onResume, so loadScores first detaches any existing
 * listener to keep only one attached. Each update refills scoreList in place, sorts it by Score's
 * natural order and refreshes the adapter, which holds that same list.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

public class ButlerScoreListFragment extends Fragment {

    private SwipeRefreshLayout swipeContainer;
    private AlertDialog dialogAdd;
    private EditText etNs, etEw;
    /**
     * Shared with AllScoreListAdapter, so it is only ever cleared and refilled, never reassigned.
     */
    private List<Score> scoreList = new ArrayList<>();
    private AllScoreListAdapter adapter;
    private String scoring;
    private DatabaseReference databaseReference;
    private ValueEventListener valueEventListener;
    private static final String KEY_ROUND = "round", KEY_BOARD = "board";
    private String tourId, round, board, movement, pairId;

    public ButlerScoreListFragment() {
        // Required empty public constructor
    }

    public static ButlerScoreListFragment newInstance(String round, String board) {
        ButlerScoreListFragment fragment = new ButlerScoreListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        args.putString(KEY_BOARD, board);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_butler_score_list, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getActivity().getIntent().getStringExtra("ID");
        pairId = getActivity().getIntent().getStringExtra("PAIR_ID");
        movement = getActivity().getIntent().getStringExtra("MOVEMENT");
        scoring = getActivity().getIntent().getStringExtra("SCORING");
        // These need the arguments set by newInstance. round and board also form the path that
        // detachScoresListener rebuilds.
        round = getArguments().getString(KEY_ROUND);
        board = getArguments().getString(KEY_BOARD);
        setViews(view);
        setRecyclerView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner shown here is turned off when data arrives or the read is cancelled.
        swipeContainer.setRefreshing(true);
        loadScores();
    }

    @Override
    public void onPause() {
        super.onPause();
        detachScoresListener();
    }

    /**
     * The path is rebuilt from the current fields, so it matches the path the listener was added
     * on only while tourId, round and board stay unchanged.
     */
    private void detachScoresListener() {
        if (valueEventListener != null) {
            databaseReference.child("scores").child(tourId).child(round).child(board)
                    .removeEventListener(valueEventListener);
            valueEventListener = null;
        }
    }

    private void setViews(View v){
        swipeContainer = (SwipeRefreshLayout)v.findViewById(R.id.swipeContainer);
        // A swipe reuses onResume, so a refresh shows the spinner again and reattaches the
        // listener through loadScores.
        swipeContainer.setOnRefreshListener(this::onResume);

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
        llm.setStackFromEnd(true);
        // The reversed layout shows scoreList in the opposite order from the sort.
        llm.setReverseLayout(true);
        rv.setLayoutManager(llm);
        adapter = new AllScoreListAdapter(getContext(), scoreList, round);
        rv.setAdapter(adapter);
    }

    public void loadScores(){
        // This prevents a second listener when onResume runs again through a swipe.
        detachScoresListener();
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotDetail) {
                scoreList.clear();
                for (DataSnapshot postSnapshot: snapshotDetail.getChildren()) {
                    // Each child of the board node is one pair's score record, mapped onto Score.
                    Score score = postSnapshot.getValue(Score.class);
                    scoreList.add(score);
                }
                // Sorting relies on Score being Comparable; the order it defines is what the
                // reversed list shows.
                Collections.sort(scoreList);
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                swipeContainer.setRefreshing(false);
                // On failure, scoreList keeps whatever it last held.
                Toast.makeText(getContext(), "Loading Scores Failed", Toast.LENGTH_SHORT).show();
            }
        };
        databaseReference
                .child("scores")
                .child(tourId)
                .child(round)
                .child(board)
                .addValueEventListener(valueEventListener);
    }
}
