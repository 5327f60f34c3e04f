/*
 * Shows one swiss round's boards as tabs and, for admins, offers a menu that copies team-match
 * results into the scores tree and then runs Butler scoring. The tab list comes from the child
 * keys of scores/tourId/round, attached in onResume and removed in onPause. The calculation is a
 * chain of asynchronous callbacks driven by indexes. loadTeamMatches reads the round's team
 * matches, and loadBoards reads one match's boards. writeBoard writes one board's two table
 * results, then moves to the next board, then the next match, and finally hands boardList to
 * CalculatorButler. One ProgressDialog is shared along the chain, and each error callback and the
 * empty-match case dismiss it.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.ButlerScoreBoardAdapter;
import com.cylatra.abdur.bridgepocket.object.CalculatorButler;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButlerScoreRoundFragment extends Fragment {

    /**
     * Shared with the pager adapter and later passed to CalculatorButler, so the calculation uses
     * whichever board keys the listener last loaded.
     */
    List<String> boardList = new ArrayList<>();
    private ButlerScoreBoardAdapter pagerAdapter;
    private static final String KEY_ROUND = "round";
    private DatabaseReference databaseReference;
    private String round, tourId, movement, scoring;
    private FloatingActionButton fab;
    private CardView cvCalculate;
    private ProgressDialog progressDialog;
    private View backDrop;
    private ValueEventListener boardListener;
    /**
     * Read from the intent with a default of 0, and only passed through to CalculatorButler.
     */
    private long dropAmount;
    /**
     * True while the calculate menu is open and the FAB is rotated.
     */
    private boolean isRotate;

    public ButlerScoreRoundFragment() {
        // Required empty public constructor
    }

    public static ButlerScoreRoundFragment newInstance(String round) {
        ButlerScoreRoundFragment fragment = new ButlerScoreRoundFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_butler_score_round, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Bundle bundle = getArguments();
        final FragmentActivity mActivity = getActivity();
        if (bundle!= null && mActivity!= null){
            round = bundle.getString(KEY_ROUND);
            tourId = mActivity.getIntent().getStringExtra("ID");
            dropAmount = mActivity.getIntent().getLongExtra("DROP_AMOUNT", 0);
            // The movement name is built from the tour id here rather than read from the intent.
            movement = "swiss_" + tourId;
            scoring = "Butler";
            pagerAdapter = new ButlerScoreBoardAdapter(getChildFragmentManager(), round, boardList);
            ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(pager);

            setViews(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh listener is attached on every resume; onPause removes it first, so listeners do
        // not stack.
        loadBoardList();
    }

    private void setViews(View v){
        // For non-admins, fab, cvCalculate and backDrop stay null and no click handlers are set,
        // so the FAB menu is only reachable by admins.
        if (getActivity().getIntent().getBooleanExtra("IS_ADMIN", false)) {
            fab = (FloatingActionButton) v.findViewById(R.id.fab);
            cvCalculate = (CardView) v.findViewById(R.id.cardCalculate);
            backDrop = v.findViewById(R.id.backDrop);
            backDrop.setOnClickListener(view -> toggleFabMode(fab));
            fab.setOnClickListener(view -> toggleFabMode(fab));
            cvCalculate.setOnClickListener(view -> {
                new AlertDialog.Builder(getContext())
                        .setTitle("Calculate Butler?")
                        .setMessage("This command will calculate butler of all boards in this round")
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                        .setPositiveButton("Calculate", (dialog, which) -> loadTeamMatches()).create().show();
            });
            // showIn resets alpha and translation before animating, so the starting offset set
            // here does not affect the first opening.
            initShowOut(cvCalculate);
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tabs are the board keys under scores/tourId/round, so a board appears only once some score
     * exists for it. The writes from writeBoard therefore also update these tabs.
     */
    public void loadBoardList(){
        boardListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotSet) {
                boardList.clear();
                for(DataSnapshot snapshotRound : snapshotSet.getChildren()){
                    String boardNumber = snapshotRound.getKey();
                    boardList.add(boardNumber);
                }
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        databaseReference
                .child("scores")
                .child(tourId)
                .child(round)
                .addValueEventListener(boardListener);

    }

    /**
     * Starts the calculation chain; the dialog stays up and cannot be cancelled until a callback
     * further along dismisses it.
     */
    private void loadTeamMatches(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading Team Matches");
        progressDialog.setCancelable(false);
        progressDialog.show();
        databaseReference.child("tournamentTMs").child(tourId).child(round).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotTM) {
                List<TeamMatch> teamMatchList = new ArrayList<>();
                for (DataSnapshot snapshot: snapshotTM.getChildren()) {
                    TeamMatch teamMatch = snapshot.getValue(TeamMatch.class);
                    if (teamMatch == null) continue;
                    // The snapshot key is kept as the match id because it names the teamBoards
                    // node and forms part of each score key.
                    teamMatch.setId(snapshot.getKey());
                    teamMatchList.add(teamMatch);
                }
                // With no team matches, nothing is written and no calculation runs.
                if (teamMatchList.isEmpty()) {
                    progressDialog.dismiss();
                    return;
                }
                loadBoards(0, teamMatchList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void loadBoards(final int matchIndex, final List<TeamMatch> teamMatchList){
        TeamMatch teamMatch = teamMatchList.get(matchIndex);
        progressDialog.setMessage("Loading boards in table " + teamMatch.getTable());
        // keepSynced keeps this node synchronized locally, so the one-time read that follows is
        // less likely to return stale cached data.
        databaseReference.child("teamBoards").child(teamMatch.getId()).keepSynced(true);
        databaseReference.child("teamBoards").child(teamMatch.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<TeamBoard> teamBoardList = new ArrayList<>();
                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                    TeamBoard teamBoard = snapshot1.getValue(TeamBoard.class);
                    if (teamBoard == null) continue;
                    teamBoardList.add(teamBoard);
                }
                // Writing always starts at board index 0; an empty board list is handled in
                // writeBoard.
                writeBoard(matchIndex, teamMatchList, 0, teamBoardList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Writes one board of one match, then continues the chain from the completion callback, so
     * writes happen strictly one after another.
     */
    private void writeBoard(final int matchIndex, final List<TeamMatch> teamMatchList, final int boardIndex, final List<TeamBoard> teamBoardList){
        Map<String, Object> childUpdate = new HashMap<>();
        TeamMatch teamMatch = teamMatchList.get(matchIndex);
        // A match with no boards skips straight to the next match, or to the calculation if it was
        // the last one.
        if (teamBoardList.size() > 0) {
            TeamBoard teamBoar = teamBoardList.get(boardIndex);
            progressDialog.setMessage("Writing board " + teamBoar.getBoard() + " in table " + teamMatch.getTable());
            // Table A pairs the home team's NS with the visiting team's EW. For board 5 of match
            // m1 the key is /scores/tourId/round/5/A-m1, so the two tables of one match stay
            // separate under the same board.
            if (teamBoar.getContract1() != null) {
                String path = "/scores/" + tourId + "/" + round + "/" + teamBoar.getBoard() + "/A-" + teamMatch.getId();
                childUpdate.put(path + "/board", teamBoar.getBoard());
                childUpdate.put(path + "/round", round);
                childUpdate.put(path + "/usNum", String.valueOf(teamMatch.getHtNSPairNum()));
                childUpdate.put(path + "/tbNum", String.valueOf(teamMatch.getVtEWPairNum()));
                childUpdate.put(path + "/usId", teamMatch.getHtNSPairId());
                childUpdate.put(path + "/tbId", teamMatch.getVtEWPairId());
                childUpdate.put(path + "/contract", teamBoar.getContract1());
                int score;
                try {
                    // A score that does not parse, including null, is stored as "0". For example
                    // "-420" stays "-420", but "abc" becomes "0".
                    score = Integer.parseInt(teamBoar.getScore1());
                } catch (NumberFormatException ignored) {
                    score = 0;
                }
                childUpdate.put(path + "/score", String.valueOf(score));
            }
            // Table B swaps sides: the visiting team's NS against the home team's EW, under the
            // key prefix B-.
            if (teamBoar.getContract2() != null) {
                String path = "/scores/" + tourId + "/" + round + "/" + teamBoar.getBoard() + "/B-" + teamMatch.getId();
                childUpdate.put(path + "/board", teamBoar.getBoard());
                childUpdate.put(path + "/round", round);
                childUpdate.put(path + "/usNum", String.valueOf(teamMatch.getVtNSPairNum()));
                childUpdate.put(path + "/tbNum", String.valueOf(teamMatch.getHtEWPairNum()));
                childUpdate.put(path + "/usId", teamMatch.getVtNSPairId());
                childUpdate.put(path + "/tbId", teamMatch.getHtEWPairId());
                childUpdate.put(path + "/contract", teamBoar.getContract2());
                int score;
                try {
                    score = Integer.parseInt(teamBoar.getScore2());
                } catch (NumberFormatException ignored) {
                    score = 0;
                }
                childUpdate.put(path + "/score", String.valueOf(score));
            }
            // Both tables' paths go into one multi-location update, so they are written together
            // or not at all.
            databaseReference.updateChildren(childUpdate).addOnCompleteListener(task -> {
                if (task.isSuccessful()){
                    // Order: the next board of this match, then the first board of the next match,
                    // and only after the last board of the last match, the Butler calculation.
                    if (boardIndex < teamBoardList.size() - 1){
                        writeBoard(matchIndex, teamMatchList, boardIndex + 1, teamBoardList);
                    }
                    else if (matchIndex < teamMatchList.size() - 1){
                        loadBoards(matchIndex + 1, teamMatchList);
                    }
                    else {
                        // The calculation starts at index 0 of boardList and receives the shared
                        // progress dialog.
                        CalculatorButler calculator = new CalculatorButler(tourId);
                        calculator.calculateBoard(movement, round, 0, boardList, dropAmount, getContext(), progressDialog);
                    }
                }
                else {
                    // A failed write stops the chain; updates already written stay in the
                    // database.
                    Toast.makeText(getContext(), "Write Score Board " + teamBoar.getBoard() + "Table " + teamMatch.getTable() + " Failed", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });
        }
        else {
            if (matchIndex < teamMatchList.size() - 1){
                loadBoards(matchIndex + 1, teamMatchList);
            }
            else {
                CalculatorButler calculator = new CalculatorButler(tourId);
                calculator.calculateBoard(movement, round, 0, boardList, dropAmount, getContext(), progressDialog);
            }
        }

    }

    /* Setting animation for FAB*/

    private void toggleFabMode(View v){
        // rotateFab returns its argument, so this simply flips isRotate and animates the FAB to
        // match.
        isRotate = rotateFab(v, !isRotate);
        if(isRotate){
            showIn(cvCalculate);
            backDrop.setVisibility(View.VISIBLE);
        }else{
            showOut(cvCalculate);
            backDrop.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the view in its hidden state, matching the state that showIn expects to animate from.
     */
    public static void initShowOut(final View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    /**
     * Turns the FAB to 135 degrees when opening and back to 0 when closing, over 200 ms.
     */
    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate().setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .rotation(rotate ? 135f : 0f);
        return rotate;
    }

    /**
     * Makes the view visible first, then slides it up from one height below its place while fading
     * it in.
     */
    public static void showIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1f)
                .start();
    }

    /**
     * The view stays visible while it slides down and fades out, and is set to GONE only when the
     * animation ends.
     */
    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate().setDuration(200)
                .translationY(v.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                }).alpha(0f)
                .start();

    }

    @Override
    public void onPause() {
        // Removes the listener from the same path loadBoardList added it on.
        if (boardListener != null) databaseReference.child("scores").child(tourId).child(round).removeEventListener(boardListener);
        super.onPause();
    }
}
