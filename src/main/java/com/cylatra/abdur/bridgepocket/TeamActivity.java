/*
 * Shows one team's page within a tournament: the team name and roster, the current round, the
 * team's VP total and rank, announcements, and badges for unread notifications and chat messages,
 * plus a grid of buttons that open related screens. onCreate reads the tournament and team ids
 * from the launching Intent, then sets up the views, the announcement list and the Realtime
 * Database reads. The team, announcement, notification, chat and read-count listeners stay live
 * and are kept in fields so onDestroy can detach them. The tournament record is read once, and
 * until it arrives buttons that need its settings show a toast instead of opening. Its current
 * round then drives a single read of team scores that computes the rank on the device.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamScore;
import com.cylatra.abdur.bridgepocket.object.Tournament;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class TeamActivity extends AppCompatActivity {

    /**
     * tourId and teamId come from the Intent extras "ID" and "TEAM_ID". tourName stays null until
     * the tournament loads, so screens opened before then receive a null name. round is the
     * current round string used to build score keys.
     */
    private String tourId, tourName, teamId, round;
    private String maxRound;
    /**
     * Null until the single read in loadTournament succeeds; click handlers check it before
     * reading its settings.
     */
    private Tournament tournament;

    private DatabaseReference databaseReference;

    /**
     * Kept as fields so loadTournament can enable or disable these three buttons and swap their
     * icons according to tournament status.
     */
    private ImageView imgTeamMatches, imgRank, imgPrivateScore;
    private View btnTeamMatches, btnRank, btnPrivateScore;

    private TextView tvTeamName;
    private TextView tvRank;
    private TextView tvVp;
    private TextView tvRound;
    private TextView tvMaxRound;
    private ListView listPlayers;
    /**
     * Badge text views inside the menu action views. They are null until onCreateOptionsMenu runs,
     * which is why the listeners that update them check for null first.
     */
    private TextView tvNotif;
    private TextView tvChat;

    private RearrangingGridLayout gridLayout;
    private AnnouncementAdapter adapter;
    /**
     * Shared with AnnouncementAdapter. loadAnnouncement refills this same list in place, so the
     * field must keep pointing at this object or the adapter would go on showing the old list.
     */
    private List<Announcement> announcementList = new ArrayList<>();

    /**
     * Each live listener is stored so it can be removed from its path in onDestroy, or before it
     * is registered again.
     */
    private ValueEventListener teamListener, notifListener, messagesListener, readCountListener,
            announceListener;
    /**
     * Kept because the read-count path includes the signed-in user's id; onDestroy and the next
     * loadUserReadCount remove the listener from this exact reference.
     */
    private DatabaseReference readCountRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        // requireNonNull throws if the theme provides no action bar; elevation 0 removes its
        // shadow.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Both extras are used as path segments in every database reference below, including the
        // keepSynced paths.
        tourId = getIntent().getStringExtra("ID");
        teamId = getIntent().getStringExtra("TEAM_ID");

        ////---Keep Data---////
        databaseReference.child("tournamentTMs").child(tourId).keepSynced(true);
        databaseReference.child("teams").child(tourId).keepSynced(true);
        databaseReference.child("teamScore").child(tourId).keepSynced(true);
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);

        // Order matters: setViews must assign the views before any listener writes to them, and
        // setRecyclerView must create the adapter before loadAnnouncement calls
        // notifyDataSetChanged on it.
        setViews();
        setRecyclerView();
        loadTeam();
        loadTournament();
        loadAnnouncement();
    }

    private void setViews(){
        tvTeamName = findViewById(R.id.tvTeamName);
        tvRank = findViewById(R.id.rank);
        tvVp = findViewById(R.id.vp);
        tvRound = findViewById(R.id.round);
        tvMaxRound = findViewById(R.id.round_max);
        gridLayout = findViewById(R.id.gridLayout);

        View btnTeams = findViewById(R.id.btnTeams);
        btnTeamMatches = findViewById(R.id.btnTeamMatches);
        btnRank = findViewById(R.id.btnRank);
        btnPrivateScore = findViewById(R.id.btnPrivateScore);
        View btnButlerPairs = findViewById(R.id.btnButlerPairs);
        View btnButlerScore = findViewById(R.id.btnButlerScore);
        View btnButlerRank = findViewById(R.id.btnButlerRank);
        View btnSchedule = findViewById(R.id.btnSchedule);
        View btnBulletin = findViewById(R.id.btnBulletin);
        View btnDirectors = findViewById(R.id.btnDirectors);
        imgTeamMatches = findViewById(R.id.imgTeamMatches);
        imgRank = findViewById(R.id.imgRank);
        imgPrivateScore = findViewById(R.id.imgPrivateScore);
        listPlayers = findViewById(R.id.listView);

        // Called once the grid's children are in place; loadTournament later hides or shows the
        // children at indexes 5, 6 and 7 of this grid.
        gridLayout.saveViews();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        btnTeams.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, TeamListActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            i.putExtra("NAME", tourName);
            startActivity(i);
        });

        // Team matches needs the tournament's current round and its display and lineup flags, so
        // it stays blocked until loadTournament has stored the tournament.
        btnTeamMatches.setOnClickListener(v -> {
            if (tournament == null) {
                Toast.makeText(TeamActivity.this, "Wait for tournament loaded completely",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(TeamActivity.this, TeamMatchActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            i.putExtra("NAME", tourName);
            i.putExtra("TEAM", teamId);
            i.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            i.putExtra("SHOW_CURR_ROUND_IMP_VP", tournament.isShowCurrRoundImpVp());
            i.putExtra("SHOW_CURR_ROUND_BOARDS", tournament.isShowCurrRoundBoards());
            i.putExtra("ALLOW_PEAK_LINEUP", tournament.isAllowPeakLineup());
            i.putExtra("ALLOW_EDIT_LINEUP", tournament.isAllowEditLineup());
            i.putExtra("ALLOW_INPUT_LINK_BBO", tournament.isAllowInputLinkBBO());
            startActivity(i);
        });

        btnRank.setOnClickListener(v -> {
            if (tournament == null) {
                Toast.makeText(TeamActivity.this, "Wait for tournament loaded completely",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(TeamActivity.this, TeamRankActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            i.putExtra("NAME", tourName);
            i.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            i.putExtra("SHOW_CURR_ROUND_IMP_VP", tournament.isShowCurrRoundImpVp());
            i.putExtra("SHOW_CURR_ROUND_BOARDS", tournament.isShowCurrRoundBoards());
            startActivity(i);
        });

        // Passes the team name as currently displayed; if the team listener has not fired yet,
        // this is whatever text the layout set.
        btnPrivateScore.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, TeamHistoryActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("NAME", tourName);
            i.putExtra("ID_TEAM", teamId);
            i.putExtra("NAME_TEAM", tvTeamName.getText().toString());
            startActivity(i);
        });

        btnSchedule.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, ScheduleActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            startActivity(i);
        });

        // The movement id is "swiss_" followed by the tournament id, so tourId "abc" gives
        // "swiss_abc"; the Butler score screen builds the same value.
        btnButlerPairs.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, TeamButlerPairActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("MOVEMENT", "swiss_" + tourId);
            i.putExtra("IS_ADMIN", false);
            startActivity(i);
        });

        btnButlerScore.setOnClickListener(v -> {
            if (tournament == null) {
                Toast.makeText(TeamActivity.this, "Wait for tournament loaded completely",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(TeamActivity.this, TeamButlerScoreActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            i.putExtra("PAIR_ID", "Butler");
            i.putExtra("MOVEMENT", "swiss_" + tourId);
            i.putExtra("SCORING", "Butler");
            i.putExtra("DROP_AMOUNT", tournament.getDropAmount());
            i.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            i.putExtra("SHOW_MP", tournament.isShowMP());
            startActivity(i);
        });

        btnButlerRank.setOnClickListener(v -> {
            if (tournament == null) {
                Toast.makeText(TeamActivity.this, "Wait for tournament loaded completely",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(TeamActivity.this, TeamButlerRankActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("NAME", tourName);
            i.putExtra("IS_ADMIN", false);
            i.putExtra("BOARD", tournament.getBoardPer());
            startActivity(i);
        });

        btnBulletin.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, BulletinActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            startActivity(i);
        });

        btnDirectors.setOnClickListener(v -> {
            Intent i = new Intent(TeamActivity.this, DirectorListActivity.class);
            i.putExtra("ID", tourId);
            i.putExtra("IS_ADMIN", false);
            startActivity(i);
        });
    }

    public void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // A reversed layout draws the last list entry at the top. loadAnnouncement fills the list
        // in ascending timeMillis order, so the latest announcement appears first.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);
        adapter = new AnnouncementAdapter(this, announcementList);
        recyclerView.setAdapter(adapter);
    }

    private void loadTeam() {
        // Live listener: each change to this team's node rebuilds the title and the roster list.
        teamListener = databaseReference.child("teams").child(tourId).child(teamId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Team team = dataSnapshot.getValue(Team.class);
                // If the node is missing or cannot be mapped to Team, the screen closes instead of
                // showing an empty page.
                if (team == null) {
                    finish();
                    return;
                }

                tvTeamName.setText(team.getTeamName());
                team.setId(dataSnapshot.getKey());

                // Builds one flat list of display strings, players first in snapshot order and
                // then officials with " (Official)" appended, for example "Ann", "Bob", "Cy
                // (Official)".
                List<String> stringList = new ArrayList<>();

                List<User> players = new ArrayList<>();
                for(DataSnapshot player : dataSnapshot.child("players").getChildren()) {
                    User user = new User();
                    user.setUserId(player.getKey());
                    // Each child of players and officials maps a user id key to a name value.
                    user.setName(player.getValue().toString());

                    players.add(user);
                    stringList.add(user.getName());
                }
                team.setPlayerList(players);

                List<User> officials = new ArrayList<>();
                for(DataSnapshot official : dataSnapshot.child("officials").getChildren()) {
                    User user = new User();
                    user.setUserId(official.getKey());
                    user.setName(official.getValue().toString());

                    officials.add(user);
                    stringList.add(user.getName() + " (Official)");
                }
                team.setOfficialList(officials);

                // A new adapter is set on each change, so the list always reflects the latest
                // snapshot and not a merge with the previous one.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(TeamActivity.this,
                R.layout.list_team_player, stringList);
                listPlayers.setAdapter(arrayAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void loadTournament() {
        // Read once rather than kept live, so the status, Butler flag and round shown here do not
        // change while this screen is open.
        databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                tournament = dataSnapshot.getValue(Tournament.class);

                // If the tournament is missing, both tournament and tourName stay null, and the
                // guarded buttons keep showing the toast.
                if (tournament == null) {
                    return;
                }

                tourName = tournament.getName();
                setTitle(tourName);

                // While the status is exactly "Preparing..", the three score-related buttons are
                // disabled with their disabled icons, and grid slots 5 to 7 are hidden whatever
                // the Butler flag says.
                if (tournament.getStatus().equals("Preparing..")) {
                    btnTeamMatches.setEnabled(false);
                    btnRank.setEnabled(false);
                    btnPrivateScore.setEnabled(false);
                    gridLayout.hideViewAtIndex(5);
                    gridLayout.hideViewAtIndex(6);
                    gridLayout.hideViewAtIndex(7);
                    imgTeamMatches.setImageDrawable(getDrawable(R.drawable.ic_team_match_disabled));
                    imgRank.setImageDrawable(getDrawable(R.drawable.ic_podium_disabled));
                    imgPrivateScore.setImageDrawable(getDrawable(R.drawable.ic_bulletin_disabled));
                } else {
                    btnTeamMatches.setEnabled(true);
                    btnRank.setEnabled(true);
                    btnPrivateScore.setEnabled(true);
                    // Once the status has moved past preparation, slots 5 to 7 are shown only when
                    // the Butler option is active.
                    if (tournament.isActivateButler()) {
                        gridLayout.showViewAtIndex(5);
                        gridLayout.showViewAtIndex(6);
                        gridLayout.showViewAtIndex(7);
                    } else {
                        gridLayout.hideViewAtIndex(5);
                        gridLayout.hideViewAtIndex(6);
                        gridLayout.hideViewAtIndex(7);
                    }
                    imgTeamMatches.setImageDrawable(getDrawable(R.drawable.ic_team_match));
                    imgRank.setImageDrawable(getDrawable(R.drawable.ic_podium));
                    imgPrivateScore.setImageDrawable(getDrawable(R.drawable.ic_bulletin));
                }

                // Without a max round, the round labels, VP and rank keep the values set by the
                // layout, and no score read happens.
                if (tournament.getMaxRound() != null) {
                    round = tournament.getCurrentRound();
                    maxRound = tournament.getMaxRound();

                    tvRound.setText(round);
                    tvMaxRound.setText(maxRound);

                    // Called only after round is assigned, because loadTeamScore builds its lookup
                    // key from it.
                    loadTeamScore();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void loadTeamScore() {
        // Single read of every team's scores for this tournament; the rank is worked out here, not
        // read from the database.
        databaseReference.child("teamScore").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<TeamScore> teamScoreList = new ArrayList<>();

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Each team's node holds running totals under keys such as "Round 3" for round
                    // "3". Teams with no entry for the current round are left out of the ranking.
                    TeamScore score = ds.child("Round " + round).getValue(TeamScore.class);
                    if (score != null) {
                        if (ds.getKey().equals(teamId)) {
                            // Uses the device locale, so 12.5 shows as "12.50" or "12,50"
                            // depending on the device.
                            String vpStr = String.format(Locale.getDefault(), "%.2f", score.getTotalVp());
                            tvVp.setText(vpStr);
                        }
                        score.setIdTeam(ds.getKey());
                        teamScoreList.add(score);
                    }
                }

                // Sort order: higher total VP first. On equal VP, the higher ratio of
                // getTotalImpWe to getTotalImpThey comes first. If the ratios are also equal, team
                // ids go in ascending order. Example: two teams on 30 VP with IMPs 60/40 (ratio
                // 1.5) and 45/50 (ratio 0.9) rank in that order.
                Collections.sort(teamScoreList, new Comparator<TeamScore>() {
                    @Override
                    public int compare(TeamScore score, TeamScore t1) {
                        if (score.getTotalVp() == t1.getTotalVp()) {
                            double scoreRatio = score.getTotalImpWe() * 1.0 / score.getTotalImpThey();
                            double t1Ratio = t1.getTotalImpWe() * 1.0 / t1.getTotalImpThey();
                            if (scoreRatio == t1Ratio) {
                                return score.getIdTeam().compareTo(t1.getIdTeam());
                            }

                            // Multiplying Double.compare by -1 flips it to descending order, as in
                            // the VP comparison below.
                            return Double.compare(scoreRatio, t1Ratio) * -1;
                        }

                        return Double.compare(score.getTotalVp(), t1.getTotalVp()) * -1;
                    }
                });

                // The rank is the team's 1-based position in the sorted list. If this team has no
                // score for the round, the loop never matches and tvRank keeps its previous text.
                int rank = 1;
                for (TeamScore score : teamScoreList) {
                    if (score.getIdTeam().equals(teamId)) {
                        tvRank.setText(String.valueOf(rank));
                        break;
                    }
                    rank++;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void countNotification() {
        // The badge shows how many children sit under this team's unread notifications node.
        DatabaseReference notifRef = databaseReference.child("notifications").child(tourId).child(teamId).child("unread");
        // onCreateOptionsMenu can run more than once, so any earlier listener is removed first to
        // stop two listeners from writing to the same badge.
        if (notifListener != null) {
            notifRef.removeEventListener(notifListener);
        }
        notifListener = notifRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (tvNotif != null) {
                            if (dataSnapshot.getChildrenCount() == 0) {
                                if (tvNotif.getVisibility() != View.GONE) {
                                    tvNotif.setVisibility(View.GONE);
                                }
                            } else {
                                // Counts above 99 display as 99, and a count of zero hides the
                                // badge.
                                tvNotif.setText(String.valueOf(Math.min(dataSnapshot.getChildrenCount(), 99L)));
                                if (tvNotif.getVisibility() != View.VISIBLE) {
                                    tvNotif.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    private void loadMessagesCount() {
        // The message total is the number of children under this tournament's chat messages;
        // subtracting the user's stored read count gives the unread badge.
        DatabaseReference messagesRef = databaseReference.child("chatMessages").child(tourId);
        if (messagesListener != null) {
            messagesRef.removeEventListener(messagesListener);
        }
        messagesListener = messagesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The read-count listener replaces the previous one on every change to the message
                // list, and it captures the count from this moment.
                final int msgCount = (int) dataSnapshot.getChildrenCount();
                loadUserReadCount(msgCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void loadUserReadCount(final int msgCount) {
        if (readCountListener != null) {
            readCountRef.removeEventListener(readCountListener);
        }
        // The stored read count is kept per signed-in user under the tournament's readedCount
        // node.
        readCountRef = databaseReference.child("tournamentChat").child(tourId).child("readedCount")
                .child(FirebaseAuth.getInstance().getUid());
        readCountListener = readCountRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        int readedCount;
                        // The stored value is parsed as an int from its string form.
                        if (snapshot.getValue() != null) {
                            readedCount = Integer.parseInt(snapshot.getValue().toString());
                        } else {
                            // With no stored count, every current message is treated as read, so a
                            // user who has never opened the chat sees no badge.
                            readedCount = msgCount;
                        }

                        // Example: 120 messages with 15 read gives 105, shown as "99"; 40 messages
                        // with 40 read gives 0, which hides the badge.
                        int count = msgCount - readedCount;

                        if (tvChat != null) {
                            if (count == 0) {
                                if (tvChat.getVisibility() != View.GONE) {
                                    tvChat.setVisibility(View.GONE);
                                }
                            } else {
                                tvChat.setText(String.valueOf(Math.min(count, 99)));
                                if (tvChat.getVisibility() != View.VISIBLE) {
                                    tvChat.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void loadAnnouncement() {
        // Ordered by timeMillis so getChildren returns the oldest first; together with the
        // reversed layout, the newest shows at the top.
        announceListener = databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The list is cleared and refilled on every change, so deleted
                        // announcements disappear; entries that map to null are skipped.
                        announcementList.clear();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Announcement announcement = ds.getValue(Announcement.class);
                            if (announcement == null) {
                                continue;
                            }

                            announcement.setId(ds.getKey());
                            announcementList.add(announcement);
                        }

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Each listener is removed from a reference built on the same path it was added to, and
        // for announcements on the same orderByChild query.
        if (teamListener != null) {
            databaseReference.child("teams").child(tourId).child(teamId).removeEventListener(teamListener);
        }
        if (notifListener != null) {
            databaseReference.child("notifications").child(tourId).child(teamId).child("unread")
                    .removeEventListener(notifListener);
        }
        if (messagesListener != null) {
            databaseReference.child("chatMessages").child(tourId).removeEventListener(messagesListener);
        }
        // Uses the stored readCountRef because its path includes the user id captured when the
        // listener was added.
        if (readCountListener != null) {
            readCountRef.removeEventListener(readCountListener);
        }
        if (announceListener != null) {
            databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis")
                    .removeEventListener(announceListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each badge is the tvCount view inside its item's action view. Both items are forced
        // visible after the director toolbar menu is inflated.
        getMenuInflater().inflate(R.menu.toolbar_director, menu);
        MenuItem item = menu.findItem(R.id.menuNotif);
        item.setVisible(true);
        View countNotif = item.getActionView();

        tvNotif = countNotif.findViewById(R.id.tvCount);
        // The notification and chat listeners start only here, once the badge views they write to
        // exist.
        countNotification();

        item = menu.findItem(R.id.menuChat);
        item.setVisible(true);
        View countChat = item.getActionView();

        tvChat = countChat.findViewById(R.id.tvCount);
        loadMessagesCount();

        // The click listener is set on the chat action view itself, and it opens the tournament
        // chat with the id and name.
        countChat.setOnClickListener(v -> {
            Intent intent = new Intent(this, TournamentChatActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("NAME", tourName);
            startActivity(intent);
        });

        return true;
    }

    /**
     * Sizes a ListView to show every row without scrolling. It measures each row, then sets the
     * layout height to the sum of the row heights plus dividers and padding. It returns false when
     * the list has no adapter.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Each row is measured with its width capped at 500dp converted to pixels (1000px
                // at density 2.0) and an unconstrained height, which gives the row's natural
                // height.
                float px = 500 * (listView.getResources().getDisplayMetrics().density);
                item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }
}
