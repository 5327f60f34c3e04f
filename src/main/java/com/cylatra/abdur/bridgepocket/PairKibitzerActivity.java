/*
 * Shows a read-only tournament dashboard for spectators: header details, the pair count, round
 * progress, announcements and a connection banner. Its buttons open the pair list, movement,
 * score, rank, schedule and director screens. The tournament listener lives from onResume to
 * onPause. Each snapshot refreshes the header, button states and rank target, then re-attaches the
 * pair-count listener. Announcements and the connection state are watched from onCreate until
 * onDestroy. The tournament object cached by each snapshot supplies the extras for child screens,
 * so most buttons ignore taps until the first snapshot arrives.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.AnnouncementAdapter;
import com.cylatra.abdur.bridgepocket.object.Announcement;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PairKibitzerActivity extends AppCompatActivity {
    /**
     * Sent as CALLER to the pair list and as the PAIR_ID extra to the score screen, marking the
     * viewer as a spectator rather than a pair.
     */
    public static String KEY_KIBITZER = "KIBITZER";
    private DatabaseReference databaseReference;
    private TextView tvTourId, tvDate, tvCategory, tvLevel, tvPairs, tvRound, tvMaxRound;
    private Button btnMovement, btnScore, btnRank;
    private AnnouncementAdapter adapter;
    /**
     * Rebuilt in place by loadAnnouncement and passed to the adapter once in setRecyclerView.
     */
    private final List<Announcement> announcementList = new ArrayList<>();

    private String tourId;
    private Tournament tournament;
    private Long partCount;
    private ValueEventListener tournamentListener;
    private ValueEventListener pairsListener;
    private ValueEventListener announcementListener;
    private ValueEventListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_kibitzer);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");

        // keepSynced keeps a local copy of these tournament branches up to date even while no
        // listener on this screen reads them; of the four, this screen reads only pairs.
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);

        setViews();
        setRecyclerView();

        loadAnnouncement();
        checkConnection();
    }

    public void setViews() {
        tvTourId = findViewById(R.id.tvTourId);
        tvDate = findViewById(R.id.tvDate);
        tvCategory = findViewById(R.id.tvCategory);
        tvLevel = findViewById(R.id.tvLevel);
        tvPairs = findViewById(R.id.tvPairs);
        tvRound = findViewById(R.id.tvRound);
        tvMaxRound = findViewById(R.id.tvMaxRound);

        Button btnPairs = findViewById(R.id.btnPairs);
        btnMovement = findViewById(R.id.btnMovement);
        btnScore = findViewById(R.id.btnScore);
        btnRank = findViewById(R.id.btnRank);
        View btnSchedule = findViewById(R.id.btnSchedule);
        Button btnDirectors = findViewById(R.id.btnDirectors);

        // Buttons that need tournament fields ignore taps until the first snapshot sets
        // tournament.
        btnPairs.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(this, PairListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("NAME", tournament.getName());
            intent.putExtra("CALLER", KEY_KIBITZER);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("SCORING", tournament.getScoring());
            startActivity(intent);
        });

        btnMovement.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(this, PairMovementActivity.class);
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
            Intent intent = new Intent(this, PairScoreActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("PAIR_ID", KEY_KIBITZER);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("LOW", tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("DROP_AMOUNT", tournament.getDropAmount());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_MP", tournament.isShowMP());
            startActivity(intent);
        });

        // Schedule and directors need only the tournament key, so they work before any snapshot.
        btnSchedule.setOnClickListener(view -> {
            Intent intent = new Intent(this, ScheduleActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnDirectors.setOnClickListener(view -> {
            Intent intent = new Intent(this, DirectorListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });
    }

    public void setRecyclerView() {
        RecyclerView recyclerView = this.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // Announcements arrive ordered by timeMillis, oldest first; reverse layout puts position 0
        // at the bottom, so the newest item appears at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new AnnouncementAdapter(this, announcementList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // A fresh tournament listener is attached on each resume and detached in onPause, so
        // updates stop while the screen is hidden.
        super.onResume();
        loadTournament();
    }

    public void loadTournament() {
        tournamentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                tournament = dataSnapshot.getValue(Tournament.class);
                // A deleted or missing tournament closes the screen.
                if (tournament == null) {
                    finish();
                    return;
                }
                // The id is set from tourId rather than read from the snapshot value.
                tournament.setId(tourId);
                setTitle(tournament.getName());
                tvTourId.setText(tournament.getId());
                tvDate.setText(tournament.getDate());
                tvLevel.setText(tournament.getLevel());
                tvCategory.setText(tournament.getCategory());
                // Rank availability follows the tournament flag, but the "Preparing.." branch
                // below overrides it to disabled and shows dashes for the rounds.
                btnRank.setEnabled(tournament.isShowRank());

                if (tournament.getStatus().equals("Preparing..")) {
                    btnMovement.setEnabled(false);
                    btnScore.setEnabled(false);
                    btnRank.setEnabled(false);
                    tvRound.setText("-");
                    tvMaxRound.setText("-");

                } else {
                    btnMovement.setEnabled(true);
                    // Scores open only for movements whose name contains "swiss_"; any other
                    // movement leaves the button disabled.
                    btnScore.setEnabled(tournament.getMovement().contains("swiss_"));
                    tvRound.setText(String.valueOf(tournament.getCurrentRound()));
                    tvMaxRound.setText(String.valueOf(tournament.getMaxRound()));

                    // The default target is the overall rank screen; only "VPs" switches to the
                    // per-round rank screen, and any unlisted scoring keeps the default.
                    Intent rankIntent = new Intent(PairKibitzerActivity.this, PairRankActivity.class);
                    switch (tournament.getScoring()) {
                        case "Matchpoints":
                        case "IMPs":
                            rankIntent = new Intent(PairKibitzerActivity.this, PairRankActivity.class);
                            break;
                        case "VPs":
                            rankIntent = new Intent(PairKibitzerActivity.this, PairRankPerRoundActivity.class);
                            break;
                    }

                    Intent finalRankIntent = rankIntent;
                    // The click listener is replaced on every snapshot; the extras are written at
                    // tap time from the tournament cached then.
                    btnRank.setOnClickListener(view1 -> {
                        finalRankIntent.putExtra("ID", tourId);
                        finalRankIntent.putExtra("NAME", tournament.getName());
                        finalRankIntent.putExtra("BOARD", tournament.getBoardPer());
                        startActivity(finalRankIntent);
                    });
                }
                // Re-run on each tournament snapshot; loadPairs detaches its old listener first,
                // so at most one pair-count listener exists.
                loadPairs();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        databaseReference.child("tournaments").child(tourId).addValueEventListener(tournamentListener);
    }

    public void loadPairs() {
        if (pairsListener != null)
            databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        databaseReference.child("pairs").child(tourId).addValueEventListener(pairsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // partCount is the number of pair entries, one per joined pair.
                partCount = dataSnapshot.getChildrenCount();
                tvPairs.setText(String.valueOf(partCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void loadAnnouncement() {
        databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").addValueEventListener(announcementListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The whole list is rebuilt from each snapshot, so removed announcements
                // disappear; children that fail to map are skipped.
                announcementList.clear();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    Announcement announcement = item.getValue(Announcement.class);
                    if (announcement == null) continue;
                    // The node key becomes the announcement id.
                    announcement.setId(item.getKey());
                    announcementList.add(announcement);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public void checkConnection() {
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // This local reference shadows the field; .info/connected is the client's flag that is
        // true while it is connected to the database server.
        DatabaseReference databaseReference = mFirebaseDatabase.getReference(".info/connected");
        databaseReference.addValueEventListener(connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                // The tvCheckUpdate banner is visible only while the client is offline.
                View view = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    view.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    view.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause so no tournament update reaches the UI while paused;
        // onResume attaches a new one.
        if (tournamentListener != null)
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The remaining listeners were attached in onCreate or by tournament snapshots and are
        // removed through the same paths and query; the tournament listener is already detached in
        // onPause.
        if (pairsListener != null)
            databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        if (announcementListener != null)
            databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").removeEventListener(announcementListener);
        if (connectionListener != null)
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        super.onDestroy();
    }
}
