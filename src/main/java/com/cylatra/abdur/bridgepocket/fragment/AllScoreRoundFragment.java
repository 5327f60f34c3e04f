/*
 * Shows one round's boards as tabs in a ViewPager, with one page per board number, built by
 * AllScoreBoardAdapter from the shared boardList. onCreateView reads the round from the fragment
 * arguments and the tournament details from the host activity's intent. It then attaches one of
 * three Firebase listeners. Directors and kibitzers get every board of the movement: a numbered
 * range for ordinary movements, or a comma-separated list for swiss ones. Anyone else gets only
 * the boards their pair has a record for. Each listener refills boardList in place and notifies
 * the adapter, and onDestroyView detaches whichever listener was attached.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.PairKibitzerActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.AllScoreBoardAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllScoreRoundFragment extends Fragment {

    /**
     * The adapter holds this same list instance, so the listeners clear and refill it rather than
     * replacing it.
     */
    List<String> boardList = new ArrayList<>();
    private static final String KEY_ROUND = "round";
    private AllScoreBoardAdapter pagerAdapter;
    private DatabaseReference databaseReference;
    private String round, tourId, pairId, movement, scoring, boardPerSet;
    /**
     * First board number of the movement; it falls back to 1 when the intent has no "LOW" extra.
     */
    private long lowest;
    /**
     * Holds the reference and listener from whichever load method ran, so onDestroyView can remove
     * exactly that listener.
     */
    private DatabaseReference boardReference;
    private ValueEventListener boardListener;

    public AllScoreRoundFragment() {
        // Required empty public constructor
    }

    /**
     * The round goes into the arguments Bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static AllScoreRoundFragment newInstance(String round) {
        AllScoreRoundFragment fragment = new AllScoreRoundFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dynamic_tab_pager, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Bundle bundle = getArguments();
        final FragmentActivity mActivity = getActivity();
        // If either is missing, the inflated layout is returned with no adapter and no listener,
        // and both detach fields stay null.
        if (bundle!= null && mActivity!= null){
            round = bundle.getString(KEY_ROUND);
            tourId = mActivity.getIntent().getStringExtra("ID");
            pairId = mActivity.getIntent().getStringExtra("PAIR_ID");
            movement = mActivity.getIntent().getStringExtra("MOVEMENT");
            boardPerSet = mActivity.getIntent().getStringExtra("BOARD");
            scoring = mActivity.getIntent().getStringExtra("SCORING");
            lowest = mActivity.getIntent().getLongExtra("LOW", 1);
            pagerAdapter = new AllScoreBoardAdapter(getChildFragmentManager(), round, boardList);
            ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(pager);

            // The director and kibitzer keys mark viewers who see every board; any other value is
            // used as a pair id under the pairs or pairBoards nodes.
            if (pairId.equals(PairDirectorActivity.KEY_DIRECTOR) || pairId.equals(PairKibitzerActivity.KEY_KIBITZER)){
                // Swiss movements list boards per round, while other movements store only a count
                // of sets.
                if (!movement.contains("swiss_")){
                    loadBoardAll();
                }
                else {
                    loadBoardSwiss();
                }
            }
            else{
                loadBoardPlayed();
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Both fields are null when nothing was attached, for example when the scoring value
        // matched no case in loadBoardPlayed.
        if (boardReference != null && boardListener != null) {
            boardReference.removeEventListener(boardListener);
            boardListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Turns the movement's set count into a consecutive run of board numbers starting at lowest.
     */
    public void loadBoardAll(){
        boardReference = databaseReference.child("movements")
                .child(movement).child("sets");
        boardListener = boardReference
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshotSet) {
                        boardList.clear();
                        // A missing set count leaves boardList empty.
                        if (snapshotSet.getValue() == null) {
                            return;
                        }
                        int setAmount = Integer.parseInt(snapshotSet.getValue().toString());
                        // For example, 3 sets of 4 boards with lowest 1 gives highest = 3*4+1-1 =
                        // 12, so tabs 1 to 12; with lowest 5, the tabs run 5 to 16.
                        int highest = setAmount * Integer.parseInt(boardPerSet) + (int) lowest - 1;
                        for (int i = (int)lowest; i <= highest; i++){
                            boardList.add(String.valueOf(i));
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Reads the comma-separated board list stored under entry "1" of this round, and uses it for
     * the whole round.
     */
    public void loadBoardSwiss() {
        boardReference = databaseReference.child("movements")
                .child(movement).child(round)
                .child("1").child("set");
        boardListener = boardReference
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshotSet) {
                        boardList.clear();
                        if (snapshotSet.getValue() == null) {
                            return;
                        }
                        String set = snapshotSet.getValue().toString();
                        // For example, "1,2,3" becomes three tabs. Pieces are not trimmed, so "1,
                        // 2" would keep a leading space on the second tab.
                        String[] boardArray = set.split(",");
                        boardList.addAll(Arrays.asList(boardArray));
                        pagerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Builds the tabs from the keys of the pair's own records; the scoring type decides which node
     * is read.
     */
    public void loadBoardPlayed(){
        // A scoring value other than the three cases attaches nothing, leaving boardList empty.
        switch (scoring){
            case "Matchpoints":
            case "IMPs":
                boardReference = databaseReference.child("pairs")
                        .child(tourId).child(pairId)
                        .child(movement.contains("swiss_") ? "played/" + round : "played");
                boardListener = boardReference
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshotPairs) {
                                // Unlike the other listeners, an empty node leaves the previous
                                // list in place instead of clearing it.
                                if (snapshotPairs.getValue() != null){
                                    boardList.clear();
                                    for(DataSnapshot snapshotRound : snapshotPairs.getChildren()){
                                        String boardNumber = snapshotRound.getKey();
                                        boardList.add(boardNumber);
                                    }
                                    pagerAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                break;
            // VPs read pairBoards instead of pairs.
            case "VPs":
                boardReference = databaseReference.child("pairBoards")
                        .child(tourId).child(pairId);
                boardListener = boardReference
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshotPairs) {
                                boardList.clear();
                                // Ordinary movements use every child key of the pair node; swiss
                                // movements use only the current round's children. A missing round
                                // yields no children and so an empty list.
                                for(DataSnapshot snapshotRound : !movement.contains("swiss_") ? snapshotPairs.getChildren() : snapshotPairs.child(round).getChildren()){
                                    String boardNumber = snapshotRound.getKey();
                                    boardList.add(boardNumber);
                                }
                                pagerAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                break;
            default:
                break;
        }
    }
}
