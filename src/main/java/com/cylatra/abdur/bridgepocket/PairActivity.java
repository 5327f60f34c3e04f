/*
 * Shows one pair's view of a bridge tournament: names, pair number, rank and score, a live
 * announcement list, and buttons that open other screens with tournament details as extras. Data
 * arrives through a chain of listeners: each tournament update re-attaches the pair listener, and
 * for "VPs" scoring each pair update reads all pairs once and re-attaches the Swiss score
 * listener. That listener builds running per-round totals, sorts the pairs and ranks them to find
 * this pair's standing. While the status is "Preparing.." the score buttons stay disabled and the
 * scanner button is hidden. The tournament field is shared by every later step and by the click
 * handlers, and every live listener is stored so onDestroy can remove it.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.AnnouncementAdapter;
import com.cylatra.abdur.bridgepocket.adapter.PairSwissRankAdapter;
import com.cylatra.abdur.bridgepocket.object.Announcement;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissPairScore;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PairActivity extends AppCompatActivity {

    /**
     * Sent as the "CALLER" extra when opening the pair list screen.
     */
    public static String KEY_PAIR = "PAIR";
    private Pair pair;
    private String name1, name2, tourId, pairId;
    private TextView tvPair1, tvPair2, tvRank, tvScore, tvMaxRound, tvRound, tvNum;
    private DatabaseReference databaseReference;
    private FloatingActionButton fab;
    private Button btnMovement, btnRank, btnScore;
    private Tournament tournament;
    private AnnouncementAdapter adapter;
    private List<Announcement> announcementList = new ArrayList<>();
    /**
     * Labels "Round 1" to "Round N" up to the current round; the number after "Round " keys both
     * rankAdapterMap and each pair's score map.
     */
    private List<String> roundList = new ArrayList<>();
    /**
     * One adapter per round number string; only the current round's adapter is filled in
     * loadSwissPairScores.
     */
    private Map<String, PairSwissRankAdapter> rankAdapterMap = new HashMap<>();
    /**
     * Each is kept so it can be removed from the same path or query it was added to.
     */
    private ValueEventListener tournamentListener, pairListener, swissScoreListener, announcementListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        getSupportActionBar().setElevation(0);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");
        pairId = getIntent().getStringExtra("PAIR_ID");
        // keepSynced keeps these branches cached and updated locally even while no listener is
        // attached to them.
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);
        setViews();

        setRecyclerView();
        loadTournament();
        loadAnnouncement();
    }

    public void setViews() {
        tvPair1 = findViewById(R.id.tvName1);
        tvPair2 = findViewById(R.id.tvName2);
        Button btnPairs = findViewById(R.id.btnPairs);
        btnMovement= findViewById(R.id.btnMovement);
        btnScore= findViewById(R.id.btnScore);
        btnRank = findViewById(R.id.btnRank);
        View btnSchedule = findViewById(R.id.btnSchedule);
        Button btnDirectors = findViewById(R.id.btnDirectors);
        fab = findViewById(R.id.fab);
        tvNum = findViewById(R.id.tvPairNum);

        tvRank = findViewById(R.id.tvRank);
        tvScore = findViewById(R.id.tvScore);

        tvMaxRound = findViewById(R.id.round_max);
        tvRound = findViewById(R.id.round);

        // Handlers read tournament at click time, so they send the most recently loaded values and
        // do nothing before the first load.
        btnPairs.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairActivity.this, PairListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("NAME", tournament.getName());
            intent.putExtra("CALLER", KEY_PAIR);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("SCORING", tournament.getScoring());
            startActivity(intent);
        });

        btnMovement.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairActivity.this, PairMovementActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("LOW", tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnScore.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairActivity.this, PairScoreActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("PAIR_ID", pairId);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("LOW", tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_MP", tournament.isShowMP());
            startActivity(intent);
        });

        btnSchedule.setOnClickListener(view -> {
            Intent intent = new Intent(PairActivity.this, ScheduleActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnDirectors.setOnClickListener(view -> {
            Intent intent = new Intent(PairActivity.this, DirectorListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        fab.setOnClickListener(v -> {
            // Without camera permission a tap only requests it, with request code 240; the scanner
            // opens on a later tap once permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 240);
                return;
            }
            Intent intent = new Intent(PairActivity.this, ScannerActivity.class);
            intent.putExtra("CALLER", "pairActivity");
            startActivity(intent);
        });
    }

    public void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Announcements come in ascending timeMillis order, and the reversed layout shows the
        // newest at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AnnouncementAdapter(this, announcementList);

        recyclerView.setAdapter(adapter);
    }

    public void loadTournament() {
        tournamentListener = databaseReference.child("tournaments").child(tourId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Fires on every tournament change, and each firing ends by re-attaching
                        // the pair listener through loadPair.
                        tournament = snapshot.getValue(Tournament.class);
                        if (tournament == null) return;

                        setTitle(tournament.getName());
                        Intent rankIntent;
                        // Round info, the rank button and the scanner button are set up only once
                        // the status is no longer exactly "Preparing..".
                        if (!tournament.getStatus().equals("Preparing..")) {
                            tvRound.setText(String.valueOf(tournament.getCurrentRound()));
                            tvMaxRound.setText(String.valueOf(tournament.getMaxRound()));

                            // Because default shares the first branch, every scoring type except
                            // "VPs" opens PairRankActivity; "VPs" opens the per-round ranking
                            // screen.
                            switch (tournament.getScoring()) {
                                case "Matchpoints":
                                case "IMPs":
                                default:
                                    rankIntent = new Intent(PairActivity.this, PairRankActivity.class);
                                    break;
                                case "VPs":
                                    rankIntent = new Intent(PairActivity.this, PairRankPerRoundActivity.class);
                                    break;
                            }
                            // Reassigned on each update so a click uses the intent chosen for the
                            // latest scoring type; the extras are filled at click time.
                            btnRank.setOnClickListener(view -> {
                                rankIntent.putExtra("ID", tourId);
                                rankIntent.putExtra("NAME", tournament.getName());
                                rankIntent.putExtra("BOARD", tournament.getBoardPer());
                                startActivity(rankIntent);
                            });
                            fab.setVisibility(View.VISIBLE);
                        } else {
                            fab.setVisibility(View.GONE);
                        }
                        // Called whatever the status, so names show even while the tournament is
                        // still preparing.
                        loadPair();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    public void loadPair() {
        // Each tournament update calls this again, so the listener it replaces is removed first.
        if (pairListener != null) {
            databaseReference.child("pairs").child(tourId).child(pairId).removeEventListener(pairListener);
        }
        // Listens to this pair's own node; its callback reads tournament, which loadTournament
        // sets before calling loadPair.
        pairListener = databaseReference.child("pairs").child(tourId).child(pairId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        pair = snapshot.getValue(Pair.class);
                        if (pair == null) return;

                        name1 = pair.getName1();
                        name2 = pair.getName2();

                        tvPair1.setText(name1);
                        tvPair2.setText(name2);
                        if (!tournament.getStatus().equals("Preparing..")) {
                            // The rank button follows the tournament's showRank flag, while score
                            // and movement are always enabled once play has started.
                            btnRank.setEnabled(tournament.isShowRank());
                            btnScore.setEnabled(true);
                            btnMovement.setEnabled(true);
                            tvNum.setText(String.valueOf(pair.getPairNum()));

                            switch (tournament.getScoring()) {
                                case "Matchpoints":
                                case "IMPs":
                                    tvRank.setText(tournament.isShowRank() ?
                                            String.valueOf(pair.getRank()) : "~");


                                    // IMPs show a plain number such as 12.50, matchpoints a
                                    // percentage such as 55.30%; the default locale decides the
                                    // decimal separator.
                                    String format = tournament.getScoring().equals("IMPs") ? "%.2f" : "%.2f%%";
                                    double scoring = tournament.getScoring().equals("IMPs") ?
                                            pair.getIMP() : pair.getPercentage();
                                    String score = String.format(Locale.getDefault(), format, scoring);
                                    tvScore.setText(score);
                                    break;
                                case "VPs":
                                    // For VPs, rank and score are not read from the pair node but
                                    // computed by loadSwissPairScores from per-round scores.
                                    loadPairs();
                            }
                        } else {
                            btnMovement.setEnabled(false);
                            btnRank.setEnabled(false);
                            btnScore.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    public void loadPairs() {
        // One-time read of every pair in the tour, repeated on each update of this pair's node.
        databaseReference.child("pairs").child(tourId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        roundList.clear();
                        rankAdapterMap.clear();

                        // currentRound is a string parsed as an int; "3" gives labels Round 1 to
                        // Round 3 and adapters under "1", "2" and "3", while a non-numeric value
                        // throws NumberFormatException.
                        for (int i=0; i<Integer.parseInt(tournament.getCurrentRound()); i++) {
                            roundList.add("Round " + (i + 1));

                            PairSwissRankAdapter adapter = new PairSwissRankAdapter(PairActivity.this, new ArrayList<>(),
                                    tournament.getScoring(), String.valueOf(i + 1));
                            rankAdapterMap.put(String.valueOf(i + 1), adapter);
                        }

                        List<Pair> pairList = new ArrayList<>();
                        Pair pair;
                        for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                            pair = snapshot1.getValue(Pair.class);
                            if (pair == null) continue;

                            // The node key becomes pairId, which is the child name looked up under
                            // swissPairScores for that pair.
                            pair.setPairId(snapshot1.getKey());
                            pairList.add(pair);
                        }
                        // This pairList is captured by the score listener and reused on every
                        // score change until the next pair update replaces the listener.
                        loadSwissPairScores(pairList);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    public void loadSwissPairScores(List<Pair> pairList) {
        // Each pair update calls this again, so the listener it replaces is removed first.
        if (swissScoreListener != null) {
            databaseReference.child("swissPairScores").child(tourId).removeEventListener(swissScoreListener);
        }
        swissScoreListener = databaseReference.child("swissPairScores").child(tourId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        int impWe;
                        int impThey;
                        double totalVP;
                        for (Pair pair : pairList) {
                            // A fresh map on every score change, so totals from an earlier
                            // snapshot are not kept.
                            pair.setSwissPairScores(new HashMap<>());

                            impWe = 0;
                            impThey = 0;
                            totalVP = 0;
                            // Totals are cumulative over rounds: round VPs of 12, 8 and 15 give
                            // totalVP 12, 20 and 35 on rounds 1, 2 and 3; a round with no stored
                            // score gets an empty object carrying the totals so far.
                            for (String round : roundList) {
                                String roundN = round.replace("Round ", "");
                                SwissPairScore swissPairScore = snapshot.child(pair.getPairId()).child(roundN).getValue(SwissPairScore.class);

                                if (swissPairScore != null) {
                                    impWe += swissPairScore.getImpWe();
                                    impThey += swissPairScore.getImpThey();
                                    totalVP += swissPairScore.getVp();
                                } else {
                                    swissPairScore = new SwissPairScore();
                                }

                                swissPairScore.setTotalImpWe(impWe);
                                swissPairScore.setTotalImpThey(impThey);
                                swissPairScore.setTotalVP(totalVP);

                                pair.getSwissPairScores().put(roundN, swissPairScore);
                            }
                        }
                        // Ranking uses only the cumulative totals stored for the current round.
                        String currentRound = tournament.getCurrentRound();

                        PairSwissRankAdapter adapter = rankAdapterMap.get(currentRound);
                        // Null when the current round has no adapter, for example when it is "0"
                        // and the round loop created none.
                        if (adapter == null) return;

                        // The adapter's own list is cleared and refilled in place with every pair.
                        List<Pair> p = adapter.getPairList();
                        p.clear();
                        p.addAll(pairList);

                        // Sort by total VP, then by IMP ratio, both descending
                        for (int i=1; i<p.size(); i++) {
                            // Each new element moves left past neighbours it beats; a comparison
                            // where either side lacks a score map or a current-round score is
                            // skipped without a swap.
                            for (int j=i; j>0; j--) {
                                if (p.get(j).getSwissPairScores() == null || p.get(j - 1).getSwissPairScores() == null) continue;
                                SwissPairScore swissPairScore = p.get(j).getSwissPairScores().get(currentRound);
                                SwissPairScore swissPairScore2 = p.get(j - 1).getSwissPairScores().get(currentRound);

                                if (swissPairScore == null || swissPairScore2 == null) continue;

                                double vp1 = swissPairScore.getTotalVP();
                                double vp2 = swissPairScore2.getTotalVP();

                                if (vp1 > vp2) {
                                    Pair temp = p.get(j);
                                    p.set(j, p.get(j - 1));
                                    p.set(j - 1, temp);
                                } else if (vp1 == vp2){
                                    // IMP ratio is total IMPs won over total IMPs lost: 30 / 20 =
                                    // 1.5 ranks above 25 / 25 = 1.0 when VPs are equal.
                                    double rate1 = 1.0 * swissPairScore.getTotalImpWe() / swissPairScore.getTotalImpThey();
                                    double rate2 = 1.0 * swissPairScore2.getTotalImpWe() / swissPairScore2.getTotalImpThey();
                                    if (rate1 > rate2) {
                                        Pair temp = p.get(j);
                                        p.set(j, p.get(j - 1));
                                        p.set(j - 1, temp);
                                    }
                                }
                            }
                        }

                        // Pairs tied on VP and IMP ratio share the same rank
                        Pair pair;
                        SwissPairScore swissPairScore = null;
                        SwissPairScore swissPairScore2;
                        SwissPairScore swissPairScore3;
                        for (int i=0; i<p.size(); i++) {
                            // Rank is the 1-based position, and tied followers take the same rank
                            // while i skips past them; VPs of 40, 35, 35 and 30 give ranks 1, 2, 2
                            // and 4.
                            int rank = i + 1;

                            pair = p.get(i);

                            swissPairScore3 = pair.getSwissPairScores().get(currentRound);
                            if (swissPairScore3 == null) continue;
                            swissPairScore3.setRank(rank);

                            // Remembers the score object of the pair this screen belongs to, so
                            // its rank and VPs can be shown.
                            if (pair.getPairId().equals(pairId)) {
                                swissPairScore = swissPairScore3;
                            }

                            // Each following pair is compared with the first pair of the current
                            // group until one differs in VP or IMP ratio.
                            for (int j=rank; j<p.size(); j++) {
                                 pair = p.get(j);
                                 swissPairScore2 = pair.getSwissPairScores().get(currentRound);
                                 // A following pair without a current-round score is passed over
                                 // without advancing i, so the outer loop still visits it.
                                 if (swissPairScore2 == null) continue;

                                 double rate1 = 1.0 * swissPairScore2.getTotalImpWe() / swissPairScore2.getTotalImpThey();
                                 double rate2 = 1.0 * swissPairScore3.getTotalImpWe() / swissPairScore3.getTotalImpThey();

                                 if (swissPairScore2.getTotalVP() == swissPairScore3.getTotalVP()
                                         && rate1 == rate2) {
                                     swissPairScore2.setRank(rank);
                                     if (pair.getPairId().equals(pairId)) {
                                         swissPairScore = swissPairScore2;
                                     }
                                 } else {
                                     break;
                                 }

                                 i++;
                            }
                        }

                        // If this pair has no current-round score, the rank and score views keep
                        // their previous text.
                        if (swissPairScore == null) return;

                        // "~" takes the place of the rank while the tournament hides ranks.
                        tvRank.setText(tournament.isShowRank() ?
                                String.valueOf(swissPairScore.getRank()) : "~");
                        String score = String.format(Locale.getDefault(), "%.2f", swissPairScore.getTotalVP());
                        tvScore.setText(score);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void loadAnnouncement() {
        // orderByChild returns the announcements sorted by ascending timeMillis.
        announcementListener = databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        announcementList.clear();

                        Announcement announcement;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            announcement = snapshot.getValue(Announcement.class);
                            if (announcement == null) continue;

                            announcement.setId(snapshot.getKey());
                            announcementList.add(announcement);
                        }
                        // The adapter holds announcementList itself, so refilling it and notifying
                        // is enough to refresh the view.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (tournamentListener != null) {
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        }
        if (pairListener != null) {
            databaseReference.child("pairs").child(tourId).child(pairId).removeEventListener(pairListener);
        }
        if (swissScoreListener != null) {
            databaseReference.child("swissPairScores").child(tourId).removeEventListener(swissScoreListener);
        }
        if (announcementListener != null) {
            // Rebuilds the same ordered query the listener was added to, which is what removal is
            // matched against.
            databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").removeEventListener(announcementListener);
        }
        super.onDestroy();
    }
}
