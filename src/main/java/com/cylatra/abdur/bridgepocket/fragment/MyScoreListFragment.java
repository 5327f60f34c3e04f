/*
 * Shows one pair's scores for one round as a sorted list, read live from Firebase Realtime
 * Database. onResume starts a two-stage read: loadBoardPlayed listens to the boards the pair
 * played, and on every change it calls loadScores. loadScores listens to the scores node and
 * builds scoreList from the entries in boardPlayed. The paths depend on the scoring type and on
 * whether the movement contains "swiss_". onPause rebuilds the same paths to detach both
 * listeners, so the attach, re-attach and detach code must stay in step. Swipe-to-refresh reruns
 * loadBoardPlayed.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.cylatra.abdur.bridgepocket.adapter.MyScoreListAdapter;
import com.cylatra.abdur.bridgepocket.object.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyScoreListFragment extends Fragment {

    private DatabaseReference databaseReference;
    /**
     * Each field holds the listener that is currently attached, so it can be removed before a
     * replacement is attached and again in onPause.
     */
    private ValueEventListener boardListener, scoreListener;

    private String tourId, pairId, movement, scoring, round;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Maps each played board's key to a second path segment. For IMPs and Matchpoints the segment
     * is the child's value as a string; for VPs it is the child's "id". loadScores uses key and
     * value as two levels under the scores path.
     */
    private final Map<String, String> boardPlayed = new HashMap<>();
    private final List<Score> scoreList = new ArrayList<>();
    private MyScoreListAdapter adapter;

    private static final String KEY_ROUND = "round";

    public MyScoreListFragment() {
    }

    /**
     * The round travels in the arguments bundle, and onCreateView reads it back under KEY_ROUND.
     */
    public static MyScoreListFragment newInstance(String round) {
        MyScoreListFragment fragment = new MyScoreListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_score_list, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Tournament, pair, movement and scoring come from the activity's intent, so every round
        // page shares them. Only round is specific to this fragment.
        tourId = getActivity().getIntent().getStringExtra("ID");
        pairId = getActivity().getIntent().getStringExtra("PAIR_ID");
        movement = getActivity().getIntent().getStringExtra("MOVEMENT");
        scoring = getActivity().getIntent().getStringExtra("SCORING");
        round = getArguments().getString(KEY_ROUND);
        setViews(view);
        setRecyclerView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is turned off once scores have arrived in loadScores, or when a read fails.
        swipeContainer.setRefreshing(true);
        loadBoardPlayed();
    }

    private void setViews(View view) {
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Pulling to refresh re-attaches the board listener, and that listener in turn re-attaches
        // the score listener.
        swipeContainer.setOnRefreshListener(this::loadBoardPlayed);

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        final RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        adapter = new MyScoreListAdapter(scoreList, getContext());
        rv.setAdapter(adapter);
    }

    public void loadBoardPlayed() {
        // For IMPs and Matchpoints the boards sit under pairs/tourId/pairId/played, with an extra
        // round level in Swiss movements. For VPs they sit under pairBoards/tourId/pairId, and the
        // round is picked inside the snapshot. Any other scoring value attaches no listener.
        switch (scoring) {
            case "IMPs":
            case "Matchpoints":
                // The previous listener is removed from the same path before a new one is made, so
                // repeated refreshes leave one listener on the node.
                if (boardListener != null)
                    databaseReference.child("pairs").child(tourId).child(pairId)
                            .child(movement.contains("swiss_") ? "played/" + round : "played").removeEventListener(boardListener);
                boardListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshotBoardPlayed) {
                        // Clearing first makes each snapshot replace the map, so boards removed
                        // from the node also drop out of the list.
                        boardPlayed.clear();

                        for (DataSnapshot boardSnapshot : snapshotBoardPlayed.getChildren()) {
                            if (boardSnapshot.getValue() != null)
                                boardPlayed.put(boardSnapshot.getKey(), boardSnapshot.getValue().toString());
                        }

                        // Every change to the played boards re-attaches the score listener, which
                        // then reads with the new map.
                        loadScores();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        swipeContainer.setRefreshing(false);
                    }
                };
                databaseReference.child("pairs").child(tourId).child(pairId)
                        .child(movement.contains("swiss_") ? "played/" + round : "played").addValueEventListener(boardListener);

                break;

            case "VPs":
                if (boardListener != null)
                    databaseReference.child("pairBoards").child(tourId).child(pairId).removeEventListener(boardListener);
                boardListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshotBoardPlayed) {
                        boardPlayed.clear();
                        // Swiss movements keep the boards under the round
                        DataSnapshot snapshotPlayed = snapshotBoardPlayed;
                        // Here the listener covers the whole pairBoards node. With round "2", for
                        // example, the boards are read from pairBoards/tourId/pairId/2.
                        if (movement.contains("swiss_"))
                            snapshotPlayed = snapshotBoardPlayed.child(round);

                        for (DataSnapshot boardSnapshot : snapshotPlayed.getChildren()) {
                            // Entries without a string "id" child are left out of the map.
                            String boardId = boardSnapshot.child("id").getValue(String.class);
                            if (boardId != null) boardPlayed.put(boardSnapshot.getKey(), boardId);
                        }

                        loadScores();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        swipeContainer.setRefreshing(false);
                    }
                };
                databaseReference.child("pairBoards").child(tourId).child(pairId)
                        .addValueEventListener(boardListener);

                break;
        }
    }

    public void loadScores() {
        // The scores path is scores/tourId for non-Swiss movements and scores/tourId/round for
        // Swiss ones. The "/" in the child name adds one extra path level.
        if (scoreListener != null)
            databaseReference.child("scores").child(!movement.contains("swiss_") ? tourId : tourId + "/" + round).removeEventListener(scoreListener);
        scoreListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshotScore) {
                scoreList.clear();

                for (Map.Entry<String, String> board : boardPlayed.entrySet()) {
                    // Each score is read at the scores path, then the board key, then the mapped
                    // value. Boards with no score there are skipped.
                    Score score = snapshotScore.child(board.getKey()).child(board.getValue()).getValue(Score.class);
                    if (score != null) scoreList.add(score);
                }

                // Board numbers are compared as integers, so board "10" sorts after "9" rather
                // than after "1". A board value that is not a number throws NumberFormatException.
                Collections.sort(scoreList, (score1, score2) ->
                        Integer.compare(Integer.parseInt(score1.getBoard()), Integer.parseInt(score2.getBoard())));

                // The spinner stops only after the list has been rebuilt and sorted.
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                swipeContainer.setRefreshing(false);
            }
        };

        databaseReference.child("scores").child(!movement.contains("swiss_") ? tourId : tourId + "/" + round).addValueEventListener(scoreListener);
    }

    @Override
    public void onPause() {
        // Removal must use exactly the path the listener was added on; this switch mirrors the one
        // in loadBoardPlayed.
        if (boardListener != null) {
            switch (scoring) {
                case "IMPs":
                case "Matchpoints":
                    databaseReference.child("pairs").child(tourId).child(pairId)
                            .child(movement.contains("swiss_") ? "played/" + round : "played").removeEventListener(boardListener);
                    break;

                case "VPs":
                    databaseReference.child("pairBoards").child(tourId).child(pairId).removeEventListener(boardListener);
                    break;
            }
        }

        if (scoreListener != null) {
            // Uses the same round-dependent scores path as loadScores.
            databaseReference.child("scores").child(!movement.contains("swiss_") ? tourId : tourId + "/" + round).removeEventListener(scoreListener);
        }

        super.onPause();
    }

}
