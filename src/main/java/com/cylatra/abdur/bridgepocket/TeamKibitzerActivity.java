/*
 * Shows a read-only view of one team tournament whose id comes from the "ID" intent extra.
 * onCreate marks the tournament's subtrees to stay synced, binds the views and click handlers,
 * then attaches four realtime listeners: tournament details, team count, announcements ordered by
 * time, and connection state. The tournament listener stores the latest Tournament in a field that
 * the match, rank and Butler buttons read when tapped, so those buttons do nothing until the first
 * snapshot arrives. Each listener handle is kept in a field so onDestroy can detach it from the
 * same path or query it was attached to.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.AnnouncementAdapter;
import com.cylatra.abdur.bridgepocket.layout.RearrangingGridLayout;
import com.cylatra.abdur.bridgepocket.object.Announcement;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TeamKibitzerActivity extends AppCompatActivity {
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    private AnnouncementAdapter adapter;
    /**
     * Shared with the adapter: the announcement listener clears and refills this same list in
     * place and then notifies the adapter, so the field must not be reassigned after
     * setRecyclerView runs.
     */
    private List<Announcement> announcementList = new ArrayList<>();;
    private String tourId;
    private Tournament tournament;
    private String tourName;
    private String round;
    private String maxRound;
    /**
     * Handles returned by addValueEventListener; onDestroy passes each one back to
     * removeEventListener.
     */
    private ValueEventListener tourListener;
    private ValueEventListener teamsListener;
    private ValueEventListener announceListener;
    private ValueEventListener connectedListener;

    private TextView tvTourId;
    private TextView tvDate;
    private TextView tvCategory;
    private TextView tvLevel;
    private View btnTeams;
    private View btnTeamMatches;
    private View btnRank;
    private View btnSchedule;
    private View btnBulletin;
    private View btnDirectors;
    private View btnRegister;
    private TextView tvTeams;
    private RearrangingGridLayout gridLayout;
    private TextView tvRound;
    private TextView tvMaxRound;
    private ImageView imgTeamMatches;
    private ImageView imgRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_kibitzer);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        tourId = getIntent().getStringExtra("ID");
        // keepSynced makes the Firebase client keep these paths up to date in its local cache even
        // while no listener is attached, so the screens opened from here can read them quickly.
        databaseReference.child("tournamentTMs").child(tourId).keepSynced(true);
        databaseReference.child("teams").child(tourId).keepSynced(true);
        databaseReference.child("teamScore").child(tourId).keepSynced(true);
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);

        // The listener callbacks write to the views and notify the adapter, so the views and the
        // adapter are set up before any listener is attached.
        setViews();
        setRecyclerView();
        checkConnection();
        loadTournament();
        loadTeams();
        loadAnnouncement();

    }

    public void setViews(){
        tvTourId = findViewById(R.id.tvTourId);
        tvDate = findViewById(R.id.tvDate);
        tvCategory = findViewById(R.id.tvCategory);
        tvLevel = findViewById(R.id.tvLevel);
        tvTeams = findViewById(R.id.tvTeams);
        tvRound = findViewById(R.id.tvRound);
        tvMaxRound = findViewById(R.id.tvMaxRound);
        gridLayout = findViewById(R.id.gridLayout);
        btnTeams = findViewById(R.id.btnTeams);
        btnTeamMatches = findViewById(R.id.btnTeamMatches);
        btnRank = findViewById(R.id.btnRank);
        // The three Butler buttons are only needed for their click handlers. Their visibility is
        // switched through the grid's indices in loadTournament.
        View btnButlerPairs = findViewById(R.id.btnButlerPairs);
        View btnButlerScore = findViewById(R.id.btnButlerScore);
        View btnButlerRank = findViewById(R.id.btnButlerRank);
        btnSchedule = findViewById(R.id.btnSchedule);
        btnBulletin = findViewById(R.id.btnBulletin);
        btnDirectors = findViewById(R.id.btnDirectors);
        btnRegister = findViewById(R.id.btnRegister);
        imgTeamMatches = findViewById(R.id.imgTeamMatches);
        imgRank = findViewById(R.id.imgRank);

        // Runs before the tournament listener can call hideViewAtIndex or showViewAtIndex on the
        // grid.
        gridLayout.saveViews();

        // Teams, schedule, bulletin and directors need only tourId, so they work before the
        // tournament loads. tourName may still be null at that point.
        btnTeams.setOnClickListener(v -> {
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamListActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("NAME", tourName);
            startActivity(intent);
        });

        btnTeamMatches.setOnClickListener(v -> {
            // tournament stays null until the first snapshot arrives, so a tap before then is
            // ignored. The extras copy the round and display flags as they are at the moment of
            // the tap, and later changes do not reach the opened screen.
            if (tournament == null) return;
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamMatchActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("NAME", tourName);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_CURR_ROUND_IMP_VP", tournament.isShowCurrRoundImpVp());
            intent.putExtra("SHOW_CURR_ROUND_BOARDS", tournament.isShowCurrRoundBoards());
            startActivity(intent);
        });

        btnRank.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamRankActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("NAME", tourName);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_CURR_ROUND_IMP_VP", tournament.isShowCurrRoundImpVp());
            intent.putExtra("SHOW_CURR_ROUND_BOARDS", tournament.isShowCurrRoundBoards());
            startActivity(intent);
        });

        btnSchedule.setOnClickListener(v -> {
            Intent intent = new Intent(TeamKibitzerActivity.this, ScheduleActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnButlerPairs.setOnClickListener(v -> {
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamButlerPairActivity.class);
            intent.putExtra("ID",tourId);
            // The movement key is built from the tournament id, so an id of "T42" gives
            // "swiss_T42"; the Butler score button builds the same key.
            intent.putExtra("MOVEMENT", "swiss_" + tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });
        btnButlerScore.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamButlerScoreActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("PAIR_ID", "Butler");
            intent.putExtra("MOVEMENT", ("swiss_" + tourId));
            intent.putExtra("SCORING", "Butler");
            intent.putExtra("DROP_AMOUNT", tournament.getDropAmount());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_MP", tournament.isShowMP());
            startActivity(intent);
        });
        btnButlerRank.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(TeamKibitzerActivity.this, TeamButlerRankActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("NAME", tourName);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("BOARD", tournament.getBoardPer());
            startActivity(intent);
        });

        btnBulletin.setOnClickListener(v -> {
            Intent intent = new Intent(TeamKibitzerActivity.this, BulletinActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnDirectors.setOnClickListener(v -> {
            Intent intent = new Intent(TeamKibitzerActivity.this, DirectorListActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        // Joining needs a signed-in user. Without one, only the sign-in screen opens, and the user
        // must tap again after signing in.
        btnRegister.setOnClickListener(v -> {
            if(auth.getCurrentUser() == null){
                startActivity(new Intent(TeamKibitzerActivity.this, SignInActivity.class));
            }else{
                Intent intent = new Intent(TeamKibitzerActivity.this, TeamJoinActivity.class);
                intent.putExtra("ID",tourId);
                startActivity(intent);
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void setRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.rv);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size,
        // which saves a relayout on each notify.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The query delivers announcements in ascending timeMillis order. Reverse layout with
        // stack-from-end draws the last item, the newest one, at the top and keeps the list
        // anchored there.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new AnnouncementAdapter(this, announcementList);
        recyclerView.setAdapter(adapter);
    }


    public void loadTournament() {
        tourListener = databaseReference.child("tournaments").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue returns null when the tournament node is missing or deleted, and then
                // the screen closes.
                tournament = snapshot.getValue(Tournament.class);

                if(tournament == null){
                    finish();
                    return;
                }
                // The id is the node key, not one of the stored fields, so it is set by hand.
                tournament.setId(tourId);
                tourName = tournament.getName();
                setTitle(tourName);
                tvTourId.setText(tourId);
                tvDate.setText(tournament.getDate());
                tvLevel.setText(tournament.getLevel());
                tvCategory.setText(tournament.getCategory());
                // Only the exact status string "Preparing.." counts as not started; any other
                // value enables the match and rank buttons. Before the start, grid positions 4 to
                // 6 stay hidden whatever the Butler flag says.
                if(tournament.getStatus().equals("Preparing..")){
                    btnTeamMatches.setEnabled(false);
                    btnRank.setEnabled(false);
                    btnRegister.setVisibility(View.VISIBLE);
                    gridLayout.hideViewAtIndex(4);
                    gridLayout.hideViewAtIndex(5);
                    gridLayout.hideViewAtIndex(6);
                    imgTeamMatches.setImageDrawable(getDrawable(R.drawable.ic_team_match_disabled));
                    imgRank.setImageDrawable(getDrawable(R.drawable.ic_podium_disabled));
                }else {
                    btnTeamMatches.setEnabled(true);
                    btnRank.setEnabled(true);
                    btnRegister.setVisibility(View.GONE);
                    // After the start, grid positions 4 to 6 follow isActivateButler on every
                    // snapshot, so switching the flag remotely shows or hides them live.
                    if(tournament.isActivateButler()){
                        gridLayout.showViewAtIndex(4);
                        gridLayout.showViewAtIndex(5);
                        gridLayout.showViewAtIndex(6);
                    }else{
                        gridLayout.hideViewAtIndex(4);
                        gridLayout.hideViewAtIndex(5);
                        gridLayout.hideViewAtIndex(6);
                    }
                    imgTeamMatches.setImageDrawable(getDrawable(R.drawable.ic_team_match));
                    imgRank.setImageDrawable(getDrawable(R.drawable.ic_podium));
                    // round and maxRound are written only here. When no max round is set, the
                    // round labels keep whatever they showed before.
                    if(tournament.getMaxRound() != null) {
                        round = tournament.getCurrentRound();
                        maxRound = tournament.getMaxRound();
                        tvRound.setText(round);
                        tvMaxRound.setText(maxRound);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public void loadTeams(){
        teamsListener = databaseReference.child("teams").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The label shows the number of direct children under teams/<id>; for example,
                // three team entries show "3", and an empty or missing node shows "0".
                tvTeams.setText(String.valueOf(snapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void loadAnnouncement(){
        // Iterating the children of an ordered query yields them in timeMillis order, which the
        // list layout relies on.
        announceListener = databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A ValueEventListener delivers the whole subtree on every change, so the list is
                // rebuilt from scratch rather than patched.
                announcementList.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Announcement curAnnouncement = child.getValue(Announcement.class);
                    // Children that cannot be mapped to Announcement are skipped. The node key
                    // becomes the announcement id.
                    if(curAnnouncement == null) {
                        continue;
                    }
                    curAnnouncement.setId(child.getKey());
                    announcementList.add(curAnnouncement);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public void checkConnection(){
        // .info/connected is the Firebase client's built-in location that reports whether it is
        // currently connected to the server.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View tvCheckUpdate = findViewById(R.id.tvCheckUpdate);
                // The update notice is shown only while the client is disconnected and hidden
                // again once it reconnects.
                if (connected) {
                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed from a reference or query equal to the one it was added on. The
        // announcement query is therefore rebuilt with the same orderByChild, since removing it
        // from the plain child path would not match.
        databaseReference.child("tournaments").child(tourId).removeEventListener(tourListener);
        databaseReference.child("teams").child(tourId).removeEventListener(teamsListener);
        databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").removeEventListener(announceListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
    }

}
