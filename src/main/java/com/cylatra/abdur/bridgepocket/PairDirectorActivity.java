/*
 * Runs the director's dashboard for one pair tournament, whose id comes from the "ID" extra. It
 * mirrors the tournament, its pairs, its announcements, the unread director notifications and the
 * connection state from the Firebase Realtime Database onto the screen, and it opens the other
 * director screens with the settings they need. The tournament listener drives the screen: each
 * update refreshes the labels, switches the buttons between the preparing and running states,
 * rebuilds the rank button's target and re-attaches the pairs listener. Starting a Swiss round
 * runs showDialog, then, for VPs only, loadSwissPairScores to rank the pairs, then startRound,
 * which pairs the ranked pair numbers and writes the new round in one multi-path update.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.cylatra.abdur.bridgepocket.object.CalculatorIMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorVP;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissMatch;
import com.cylatra.abdur.bridgepocket.object.SwissPairScore;
import com.cylatra.abdur.bridgepocket.object.SwissPairing;
import com.cylatra.abdur.bridgepocket.object.SwissRound;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lives for one tournament id; all of its state is the last snapshot received from each listener,
 * plus the views of whichever dialog was opened last.
 */
public class PairDirectorActivity extends AppCompatActivity {

    /**
     * Sent as "CALLER" to the pair list and as "PAIR_ID" to the score screen, in place of a real
     * pair id. It is not final, so it can be reassigned.
     */
    public static String KEY_DIRECTOR = "DIRECTOR";
    private DatabaseReference databaseReference;
    /**
     * Each listener instance is kept so that the same instance can later be removed from the path
     * it was added to.
     */
    private ValueEventListener tournamentListener, announcementListener, pairsListener, notificationListener, connectionListener;
    private String tourId;
    /**
     * Stays null until the first tournament snapshot arrives. Most click handlers check it first.
     * showDialog and startRound read it without a check; they are reachable only after the start
     * button has been relabelled from a loaded tournament.
     */
    private Tournament tournament;
    /**
     * Filled by the pairs listener. loadSwissPairScores and startRound then reorder it in place,
     * so after a round starts it is no longer in database order.
     */
    private final List<Pair> pairList = new ArrayList<>();
    private final List<Announcement> announcementList = new ArrayList<>();
    private AnnouncementAdapter adapter;
    private TextView tvTourId, tvDate, tvCategory, tvLevel, tvRound, tvMaxRound, tvPairs;
    private Button btnMovement, btnRank, btnScore, btnDevices, btnStart, btnTableMonitor;
    private ImageView btnEditRound;
    private ProgressDialog progressDialog;
    private TextView tvNotif;
    /**
     * Counts every child under the pairs node, including children that do not map to Pair. It is
     * null until the first pairs snapshot, and the start button treats null as too few pairs.
     */
    private Long partCount;
    /**
     * Holds whichever was opened last, the next-round dialog or the round edit dialog. startRound
     * dismisses it after a successful write.
     */
    private AlertDialog dialog;
    /**
     * Both etLowest and cbDenise are created by showDialog and read by startRound, so startRound
     * depends on showDialog having run first.
     */
    private EditText etLowest,etCurrentRound;
    private CheckBox cbDenise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_director);
        // requireNonNull throws if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Every database path in this class is keyed by this id.
        tourId = getIntent().getStringExtra("ID");
        // keepSynced keeps local copies of these four nodes up to date even while no listener is
        // attached to them.
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);
        setViews();
        setRecyclerView();
       // Attached once for the life of the activity; onDestroy removes it.
       checkConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // tvNotif is only found here, so the notification count starts here rather than in
        // onCreate. The listener also checks tvNotif for null.
        getMenuInflater().inflate(R.menu.toolbar_notification, menu);
        MenuItem item = menu.findItem(R.id.menuNotif);
        item.setVisible(true);
        View view = item.getActionView();
        tvNotif = view.findViewById(R.id.tvCount);
        // countNotification first removes any earlier listener, so recreating the menu does not
        // stack listeners.
        countNotification();
        view.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, NotificationDirectorActivity.class);
            intent.putExtra("ID", tourId);
            startActivity(intent);
        });
        return true;
    }
    /**
     * Binds views and static click handlers once. Each handler reads the tournament field when
     * clicked, so it sees the latest snapshot. The rank button is wired in the tournament listener
     * instead, because its target depends on the scoring type.
     */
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
        btnDevices = findViewById(R.id.btnTableDevices);
        btnTableMonitor = findViewById(R.id.btnTableMonitor);
        Button btnDirectors = findViewById(R.id.btnDirectors);
        Button btnSetting = findViewById(R.id.btnSetting);
        btnStart = findViewById(R.id.btnStart);
        ImageView btnEdit = findViewById(R.id.btnEditTournament);
        btnEditRound = findViewById(R.id.btnEditRound);
        ImageView btnAdd = findViewById(R.id.btnAdd);

        // Like the movement, score and table monitor handlers, this does nothing until the first
        // tournament snapshot has loaded.
        btnPairs.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairDirectorActivity.this, PairListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("NAME", tournament.getName());
            intent.putExtra("CALLER", KEY_DIRECTOR);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("SCORING", tournament.getScoring());
            startActivity(intent);
        });

        btnMovement.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairDirectorActivity.this, PairMovementActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("LOW", tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("IS_ADMIN", true);
            startActivity(intent);
        });

        // The score screen gets KEY_DIRECTOR in place of a pair id, along with the tournament
        // settings it needs.
        btnScore.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairDirectorActivity.this, PairScoreActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("PAIR_ID", PairDirectorActivity.KEY_DIRECTOR);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("LOW",tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("DROP_AMOUNT", tournament.getDropAmount());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("SHOW_MP", tournament.isShowMP());
            intent.putExtra("MINI_BRIDGE",tournament.isMiniBridge());
            startActivity(intent);
        });

        btnSchedule.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, ScheduleActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnDevices.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, DeviceListActivity.class);
            intent.putExtra("ID",tourId);
            startActivity(intent);
        });

        btnTableMonitor.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(PairDirectorActivity.this, TableMonitorActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("LOW",tournament.getLowestBoard());
            intent.putExtra("BOARD",tournament.getBoardPer());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnDirectors.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, DirectorListActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnSetting.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, PairTourSettingActivity.class);
            intent.putExtra("ID", tourId);
            startActivity(intent);
        });

        // One button serves two states. The tournament listener labels it "Start Round N" for a
        // running Swiss event and with the start-tournament string while preparing. Any label
        // containing "Round" opens the next-round dialog, so the start-tournament string must not
        // contain that word.
        btnStart.setOnClickListener(v -> {
            if (btnStart.getText().toString().contains("Round"))
                showDialog();
            else {
                // A null count means the pairs have not loaded yet. Like a count of 0 to 2, it
                // blocks the start screen.
                if (partCount == null || partCount < 3) {
                    Toast.makeText(PairDirectorActivity.this, "Must add at least 3 pairs", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(PairDirectorActivity.this, PairStartTournamentActivity.class);
                    intent.putExtra("ID", tourId);
                    startActivity(intent);
                }
            }
        });

        btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(PairDirectorActivity.this, TournamentEditActivity.class);
            intent.putExtra("ID",tourId);
            startActivity(intent);
        });

        // This button is visible only for running, non-Swiss movements. Its dialog needs the
        // tournament's current and maximum rounds.
        btnEditRound.setOnClickListener(v -> {
            if (tournament != null) showDialogEditRound();
        });

        btnAdd.setOnClickListener(v -> showDialogAnnouncement());
    }

    /**
     * With reverse layout and stack from end, the last item of the list sits at the top.
     * Announcements arrive in ascending timeMillis order, so the newest shows first.
     */
    public void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares announcementList. The announcement listener refills this same list
        // and then calls notifyDataSetChanged.
        adapter = new AnnouncementAdapter(this,announcementList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTournament();
        loadAnnouncement();
        if (tournament != null) {
            if (tournament.getScoring()!=null && tournament.getMovement() != null){
                String scoring = tournament.getScoring();

                // Matchpoints and IMPs run their calculator for the movement. VPs only constructs
                // CalculatorVP. Any other scoring value does nothing.
                switch (scoring){
                    case "Matchpoints":
                        new CalculatorMP(tourId).calculatePair(tournament.getMovement());
                        break;
                    case "VPs":
                        new CalculatorVP(tourId);
                        break;
                    case "IMPs":
                        new CalculatorIMP(tourId).calculatePair(tournament.getMovement());
                        break;
                }
            }
        }
    }

    /**
     * Creates a new listener on each call and stores it, so onPause removes the one attached most
     * recently.
     */
    public void loadTournament() {
        tournamentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                tournament = snapshot.getValue(Tournament.class);
                // A null value means the tournament node no longer exists, so the screen closes.
                if (tournament == null){
                    finish();
                    //deleted
                } else {
                    // The id comes from tourId, not from the snapshot's fields.
                    tournament.setId(tourId);
                    setTitle(tournament.getName());
                    tvTourId.setText(tournament.getId());
                    tvDate.setText(tournament.getDate());
                    tvLevel.setText(tournament.getLevel());
                    tvCategory.setText(tournament.getCategory());

                    // Only the exact status "Preparing.." with two dots counts as not started. Any
                    // other status, including null, takes the running branch.
                    if (tournament.getStatus() != null && tournament.getStatus().equals("Preparing..")){
                        btnStart.setVisibility(View.VISIBLE);
                        btnStart.setText(R.string.start_tournament);
                        btnMovement.setEnabled(false);
                        btnScore.setEnabled(false);
                        btnRank.setEnabled(false);
                        btnEditRound.setVisibility(View.GONE);
                        tvRound.setText("-");
                        tvMaxRound.setText("-");
                    } else {
                        btnStart.setVisibility(View.GONE);
                        btnMovement.setEnabled(true);
                        btnScore.setEnabled(true);
                        btnRank.setEnabled(true);
                        tvRound.setText(String.valueOf(tournament.getCurrentRound()));
                        tvMaxRound.setText(String.valueOf(tournament.getMaxRound()));

                        // Movements without "swiss_" in their name get manual round editing. Swiss
                        // ones, including a null movement, relabel the start button with the next
                        // round while currentRound differs from maxRound; for example, "2" of "5"
                        // gives "Start Round 3". At the last round the button stays hidden from
                        // the line above.
                        if (tournament.getMovement() != null && !tournament.getMovement().contains("swiss_")) {
                            btnEditRound.setVisibility(View.VISIBLE);
                        } else if (tournament.getCurrentRound() != null && !tournament.getCurrentRound().equals(tournament.getMaxRound())) {
                            // parseInt throws if currentRound is not a decimal integer string.
                            int nextRound = Integer.parseInt(tournament.getCurrentRound()) + 1;
                            btnStart.setText("Start Round " + nextRound);
                            btnStart.setVisibility(View.VISIBLE);
                        }

                        // The default rank screen is kept when scoring is null or unrecognised.
                        // VPs switch to the per-round rank screen. Matchpoints and IMPs also rerun
                        // their calculation on every tournament update.
                        Intent intent = new Intent(PairDirectorActivity.this, PairRankActivity.class);

                        if (tournament.getScoring() != null) {
                            switch (tournament.getScoring()) {
                                case "VPs":
                                    intent = new Intent(PairDirectorActivity.this, PairRankPerRoundActivity.class);
                                    break;
                                case "Matchpoints":
                                    intent = new Intent(PairDirectorActivity.this, PairRankActivity.class);
                                    new CalculatorMP(tourId).calculatePair(tournament.getMovement());
                                    break;
                                case "IMPs":
                                    intent = new Intent(PairDirectorActivity.this, PairRankActivity.class);
                                    new CalculatorIMP(tourId).calculatePair(tournament.getMovement());
                                    break;
                            }
                        }

                        // The lambda needs an effectively final copy. Because this listener is
                        // replaced on each update, the rank button always opens the screen chosen
                        // for the latest scoring. Its extras are added at click time from the
                        // current tournament field.
                        Intent finalIntent = intent;
                        btnRank.setOnClickListener(view -> {
                            finalIntent.putExtra("ID", tourId);
                            finalIntent.putExtra("NAME",tournament.getName());
                            finalIntent.putExtra("BOARD",tournament.getBoardPer());
                            startActivity(finalIntent);
                        });
                    }
                    // Runs on every tournament update. It replaces the pairs listener each time
                    // it runs.
                    loadPairs();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        databaseReference.child("tournaments").child(tourId).addValueEventListener(tournamentListener);
    }

    /**
     * Removes the previous pairs listener before adding a new one, so repeated tournament updates
     * leave only one attached.
     */
    public void loadPairs (){
        if (pairsListener != null)
            databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        databaseReference.child("pairs").child(tourId).addValueEventListener(pairsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes each snapshot a full replacement. Children that do not map
                // to Pair are skipped, and each kept pair takes its database key as pairId.
                pairList.clear();
                for (DataSnapshot data : snapshot.getChildren()){
                    Pair pair = data.getValue(Pair.class);
                    if (pair == null) continue;
                    pair.setPairId(data.getKey());
                    pairList.add(pair);
                }
                // This counts all children, including skipped ones, so it can be larger than
                // pairList.size().
                partCount = snapshot.getChildrenCount();
                tvPairs.setText(String.valueOf(partCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Unlike loadPairs, this does not remove an earlier listener itself; it relies on onPause
     * having removed the previous one.
     */
    private void loadAnnouncement() {
        announcementListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                announcementList.clear();
                for (DataSnapshot data : snapshot.getChildren()){
                    Announcement announcement = data.getValue(Announcement.class);
                    if (announcement == null){
                        continue;
                    }
                    announcement.setId(data.getKey());
                    announcementList.add(announcement);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // orderByChild makes the snapshot iterate children in ascending timeMillis order, which
        // the reversed layout turns into newest first.
        databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis").addValueEventListener(announcementListener);
    }

    /**
     * The badge shows the number of children under the director's unread node.
     */
    public void countNotification(){
        if (notificationListener != null)
            databaseReference.child("notifications").child(tourId).child("director").child("unread").removeEventListener(notificationListener);
        databaseReference.child("notifications").child(tourId).child("director").child("unread").addValueEventListener(notificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (tvNotif != null) {
                    if (snapshot.getChildrenCount() == 0) {
                        if (tvNotif.getVisibility() != View.GONE) {
                            tvNotif.setVisibility(View.GONE);
                        }
                    } else {
                        // The count is capped at 99, so 150 unread shows "99". A count of 0 hides
                        // the badge.
                        tvNotif.setText(String.valueOf(Math.min(snapshot.getChildrenCount(), 99)));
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

    /**
     * Builds the next-round dialog for a Swiss tournament. The Denise checkbox appears only when
     * the next round is the last one, for example current 6 of 7. When checked, startRound uses
     * pairByOrdered instead of pair.
     */
    public void showDialog() {
        dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_swiss, null);
        etLowest = view.findViewById(R.id.etLowest);
        Button btnLowestMin = view.findViewById(R.id.btnLowestMin);
        Button btnLowestPlus = view.findViewById(R.id.btnLowestPlus);
        TextView tvDenise = view.findViewById(R.id.tvDenise);
        cbDenise = view.findViewById(R.id.cbDenise);
        Button btnStart = view.findViewById(R.id.btnStart);

        if (Integer.parseInt(tournament.getCurrentRound()) == Integer.parseInt(tournament.getMaxRound()) - 1) {
            tvDenise.setVisibility(View.VISIBLE);
            cbDenise.setVisibility(View.VISIBLE);
        }
        // The default lowest board follows the boards already played: round 2 with 8 boards per
        // round gives 2 × 8 + 1 = 17.
        etLowest.setText(String.valueOf((Integer.parseInt(tournament.getCurrentRound())* Integer.parseInt(tournament.getBoardPer()))+1));

        // Minus stops at 1. Plus below has no upper bound. Both ignore an empty field.
        btnLowestMin.setOnClickListener(v -> {
            if (etLowest.getText().toString().trim().isEmpty()) return;
            int current = Integer.parseInt(etLowest.getText().toString());
            if (current > 1) {
                current--;
                etLowest.setText(String.valueOf(current));
            }
        });

        btnLowestPlus.setOnClickListener(v -> {
            if (etLowest.getText().toString().trim().isEmpty()) return;
            int current = Integer.parseInt(etLowest.getText().toString());
            current++;
            etLowest.setText(String.valueOf(current));
        });

        // Asks for confirmation before writing. IMPs and Matchpoints go straight to startRound
        // with the ranks the pairs already carry. VPs first rebuild the ranks from
        // swissPairScores. Any other scoring value does nothing.
        btnStart.setOnClickListener(v -> {
            if (etLowest.getText().toString().trim().isEmpty()) {
                etLowest.setError("Required");
                return;
            }
            int nextRound = Integer.parseInt(tournament.getCurrentRound())+1;
            new AlertDialog.Builder(this)
                    .setTitle("Start Round "+nextRound+"?")
                    .setMessage("Are you sure you want to start round "+nextRound+"?")
                    .setPositiveButton(R.string.start, (dialogInterface, i) -> {
                        if (tournament.getScoring().equals("IMPs")) {
                            startRound();
                        } else if (tournament.getScoring().equals("Matchpoints")) {
                            startRound();
                        } else if (tournament.getScoring().equals("VPs")) {
                            loadSwissPairScores();
                        }
                    }).setNegativeButton(R.string.cancel,null).show();
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Reads all Swiss scores once. It builds each pair's running totals per round, sorts the pairs
     * by total VP and then by IMP ratio, gives tied pairs a shared rank, and hands the ordered
     * list to startRound.
     */
    public void loadSwissPairScores() {
        databaseReference.child("swissPairScores").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String round = tournament.getCurrentRound();
                List<String> roundList = new ArrayList<>();
                // Round keys run from "1" up to the current round; currentRound "3" gives "1",
                // "2", "3".
                for (int i = 1; i <= Integer.parseInt(round); i++) {
                    roundList.add(String.valueOf(i));
                }

                for (Pair pair : pairList) {
                    // A fresh map each time, so totals from an earlier run are never reused.
                    pair.setSwissPairScores(new HashMap<>());

                    int impWe = 0;
                    int impThey = 0;
                    double vp = 0;

                    // Totals run cumulatively. A round with no stored score gets an empty
                    // SwissPairScore carrying the totals so far, so every round key has an entry.
                    // VP of 15, nothing, then 10 gives totals of 15, 15 and 25.
                    for (String s : roundList) {
                        SwissPairScore swissPairScore = snapshot.child(pair.getPairId()).child(s).getValue(SwissPairScore.class);
                        if (swissPairScore != null) {
                            impWe += swissPairScore.getImpWe();
                            impThey += swissPairScore.getImpThey();
                            vp += swissPairScore.getVp();
                        } else swissPairScore = new SwissPairScore();

                        swissPairScore.setTotalImpWe(impWe);
                        swissPairScore.setTotalImpThey(impThey);
                        swissPairScore.setTotalVP(vp);
                        pair.getSwissPairScores().put(s, swissPairScore);
                    }
                }

                // Insertion sort, descending by total VP at the current round. Ties are broken by
                // impWe/impThey, higher first, and equal pairs keep their order. When impThey is 0
                // the ratio is Infinity, or NaN if impWe is also 0; NaN compares false, so it
                // never causes a swap.
                int len = pairList.size();
                for (int i = 1; i < len; i++) {
                    for (int j = i; j > 0; j--) {
                        if (pairList.get(j).getSwissPairScores()==null || pairList.get(j - 1).getSwissPairScores() == null) {
                            continue;
                        }
                        // The current round's key is always present here, because the loop above
                        // filled every key from 1 to the current round.
                        SwissPairScore swissPairScore0 = pairList.get(j).getSwissPairScores().get(round);
                        SwissPairScore swissPairScore1 = pairList.get(j - 1).getSwissPairScores().get(round);
                        if (swissPairScore0 == null || swissPairScore1 == null) continue;

                        double vp0 = swissPairScore0.getTotalVP();
                        double vp1 = swissPairScore1.getTotalVP();
                        if (vp0 > vp1) {
                            Pair temp = pairList.get(j);
                            pairList.set(j, pairList.get(j - 1));
                            pairList.set(j - 1, temp);
                        } else if (vp0 == vp1) {
                            double imp0 = swissPairScore0.getTotalImpWe() * 1.0 / swissPairScore0.getTotalImpThey();
                            double imp1 = swissPairScore1.getTotalImpWe() * 1.0 / swissPairScore1.getTotalImpThey();
                            if (imp0 > imp1) {
                                Pair temp = pairList.get(j);
                                pairList.set(j, pairList.get(j - 1));
                                pairList.set(j - 1, temp);
                            }
                        }
                    }
                }

                // Ranks are position plus one. Following pairs with equal total VP and equal ratio
                // share that rank, and i skips past them. Totals of 30, 25, 25, 20 with equal
                // ratios for the 25s give ranks 1, 2, 2, 4.
                int iRank;
                for (int i = 0; i < pairList.size(); i++) {
                    iRank = i + 1;
                    SwissPairScore swissPairScore = pairList.get(i).getSwissPairScores().get(round);
                    if (swissPairScore == null) continue;
                    swissPairScore.setRank(iRank);
                    pairList.get(i).setRank(iRank);
                    for (int j = iRank; j < pairList.size(); j++) {
                        SwissPairScore swissPairScore0 = pairList.get(j).getSwissPairScores().get(round);
                        if (swissPairScore0 == null) continue;

                        double imp0 = swissPairScore0.getTotalImpWe() * 1.0 / swissPairScore0.getTotalImpThey();
                        double imp1 = swissPairScore.getTotalImpWe() * 1.0 / swissPairScore.getTotalImpThey();

                        if (swissPairScore0.getTotalVP() == swissPairScore.getTotalVP() && imp0 == imp1) {
                            pairList.get(j).setRank(iRank);
                            swissPairScore0.setRank(iRank);
                            i++;
                        } else break;
                    }
                }

                // startRound sorts by these ranks again before pairing.
                startRound();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(PairDirectorActivity.this, "Starting Round Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads every earlier round of the movement as the pairing's history. It then builds the board
     * set, orders the pairs by rank, asks SwissPairing for the next round and writes that round in
     * one update.
     */
    public void startRound() {
        databaseReference.child("movements").child(tournament.getMovement()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {


                // The next round is taken from the tournament field at the moment the snapshot
                // arrives.
                int nextRound = Integer.parseInt(tournament.getCurrentRound()) + 1;

                progressDialog = new ProgressDialog(PairDirectorActivity.this);
                progressDialog.setMessage("Starting Round " + nextRound);
                progressDialog.setCancelable(false);
                progressDialog.show();

                List<SwissRound> movementRounds = new ArrayList<>();
                for (DataSnapshot dsRound : snapshot.getChildren()) {
                    // Each round key must parse as an integer, and each table must hold US and TB
                    // values. These become the matches of that earlier round.
                    SwissRound round = new SwissRound(Integer.parseInt(dsRound.getKey()));
                    for (DataSnapshot dsTable : dsRound.getChildren()) {
                        round.addMatch(
                                dsTable.child("US").getValue().toString(),
                                dsTable.child("TB").getValue().toString()
                        );
                    }
                    movementRounds.add(round);
                }

                // The boards run from low to low + boardPer - 1, joined by commas: 17 with 8
                // boards per round gives "17,18,...,24". With one board, high equals low and the
                // result is just "17".
                int low = Integer.parseInt(etLowest.getText().toString());
                int high = Integer.parseInt(tournament.getBoardPer()) + Integer.parseInt(etLowest.getText().toString()) - 1;
                StringBuilder boards = new StringBuilder();
                for (int i = low; i < high; i++) {
                    boards.append(i).append(",");
                }
                boards.append(high);

                // Ascending by rank. Collections.sort is stable, so equal ranks keep their
                // previous order. For IMPs and Matchpoints the ranks are the ones the loaded Pair
                // objects already hold.
                Collections.sort(pairList, (p1, p2) -> {
                    if (p1.getRank() != p2.getRank()) {
                        return Long.compare(p1.getRank(), p2.getRank());
                    }
                    return 0;
                });

                // For IMPs and Matchpoints, in round 1 with an odd number of pairs, the last pair
                // moves to index (int)(size × 0.4). With 7 pairs it is inserted at index 2, and
                // the old copy, now last, is removed.
                if (tournament.getScoring().equals("IMPs") || tournament.getScoring().equals("Matchpoints")) {
                    int currentRound = Integer.parseInt(tournament.getCurrentRound());
                    if (currentRound == 1 && pairList.size() % 2 == 1) {
                        pairList.add((int)(pairList.size() * 0.4), pairList.get(pairList.size() - 1));
                        pairList.remove(pairList.size() - 1);
                    }
                }

                // Pair numbers as strings key the lookup from pairing results back to Pair
                // objects. rankedPairNums keeps the ranked order.
                Map<String, Pair> pMap = new HashMap<>();
                List<String> rankedPairNums = new ArrayList<>();
                for (Pair pair : pairList) {
                    pMap.put(String.valueOf(pair.getPairNum()), pair);
                    rankedPairNums.add(String.valueOf(pair.getPairNum()));
                }

                // Pairing works on pair numbers only. A null result means no valid round was
                // found, and nothing is written.
                SwissPairing swissPairing = new SwissPairing(rankedPairNums, movementRounds);
                SwissRound swissRound;
                if (cbDenise.isChecked()) {
                    swissRound = swissPairing.pairByOrdered();
                } else swissRound = swissPairing.pair();

                if (swissRound == null) {
                    progressDialog.dismiss();
                    Toast.makeText(PairDirectorActivity.this,"Pairing Failed", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, Object> values = new HashMap<>();
                    // Tables are numbered from 1 in the order of the match list.
                    int tables = 1;
                    Pair bye = null;
                    for (SwissMatch swissMatch : swissRound.getMatchList()) {
                        // Each match is written under the movement, which the next call to
                        // startRound reads as history, and under this tournament's table node,
                        // which carries the round, board set and running status.
                        values.put("/movements/"+tournament.getMovement() +"/"+ nextRound +"/"+ tables +"/US", swissMatch.getTeam1());
                        values.put("/movements/"+tournament.getMovement() +"/"+ nextRound +"/"+ tables +"/TB", swissMatch.getTeam2());
                        values.put("/movements/"+tournament.getMovement() +"/"+ nextRound +"/"+ tables +"/set", boards.toString());

                        values.put("/table/"+tourId +"/"+ tables +"/US", swissMatch.getTeam1());
                        values.put("/table/"+tourId +"/"+ tables +"/TB", swissMatch.getTeam2());
                        values.put("/table/"+tourId +"/"+ tables +"/round", String.valueOf(nextRound));
                        values.put("/table/"+tourId +"/"+ tables +"/board", boards.toString());
                        values.put("/table/"+tourId +"/"+ tables +"/status", "running");

                        // A team number of pairList.size() + 1 is treated as the bye, and the pair
                        // opposite it is looked up in pMap. With 7 pairs, "8" is the bye.
                        if (swissMatch.getTeam1().equals(String.valueOf(pairList.size() + 1))) {
                            bye = pMap.get(swissMatch.getTeam2());
                        }

                        if (swissMatch.getTeam2().equals(String.valueOf(pairList.size() + 1))) {
                            bye = pMap.get(swissMatch.getTeam1());
                        }

                        tables++;
                    }

                    // The round and status change in the same update as the tables. The tournament
                    // listener then relabels the start button for the round after.
                    values.put("/tournaments/"+tourId +"/currentRound", String.valueOf(nextRound));
                    values.put("/tournaments/"+tourId +"/status", "Round "+ nextRound);

                    // For VPs, the bye pair gets 0 IMPs each way and 12.0 VP for the new round.
                    // The path uses its database key, not its pair number.
                    if (tournament.getScoring().equals("VPs") && bye != null) {
                        values.put("/swissPairScores/"+tourId +"/"+ bye.getPairId() +"/"+ nextRound + "/impWe", 0);
                        values.put("/swissPairScores/"+tourId +"/"+ bye.getPairId() +"/"+ nextRound + "/impThey", 0);
                        values.put("/swissPairScores/"+tourId +"/"+ bye.getPairId() +"/"+ nextRound + "/vp", 12.0);
                    }

                    // The progress dialog always closes. The round dialog closes only on success,
                    // so a failed start can be retried from it.
                    databaseReference.updateChildren(values).addOnCompleteListener(task -> {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            dialog.dismiss();
                            Toast.makeText(PairDirectorActivity.this, "Starting Round " + nextRound + " Success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PairDirectorActivity.this, "Starting Round Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(PairDirectorActivity.this, "Starting Round Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lets the director set the current round. The buttons keep the value between 1 and maxRound,
     * but typed text is saved unchanged, together with a "Round N" status. The dialog closes
     * without waiting for the write.
     */
    public void showDialogEditRound(){
        dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_pair_edit_round,null);
        etCurrentRound = view.findViewById(R.id.etCurrentRound);
        Button btnCurrentRoundMin = view.findViewById(R.id.btnCurrentRoundMin);
        Button btnCurrentRoundPlus = view.findViewById(R.id.btnCurrentRoundPlus);
        Button btnSave = view.findViewById(R.id.btnSave);

        etCurrentRound.setText(tournament.getCurrentRound());

        btnCurrentRoundPlus.setOnClickListener(view1 -> {
            if (etCurrentRound.getText().toString().trim().isEmpty()) return;
            int current = Integer.parseInt(etCurrentRound.getText().toString());
            if (current < Integer.parseInt(tournament.getMaxRound())){
                current++;
                etCurrentRound.setText(String.valueOf(current));
            }
        });

        btnCurrentRoundMin.setOnClickListener(view1 -> {
            if (etCurrentRound.getText().toString().trim().isEmpty()) return;
            int current = Integer.parseInt(etCurrentRound.getText().toString());
            if (current > 1){
                current--;
                etCurrentRound.setText(String.valueOf(current));
            }
        });

        btnSave.setOnClickListener(view1 -> {
            Map<String,Object> value = new HashMap<>();
            value.put("currentRound",etCurrentRound.getText().toString());
            value.put("status","Round "+etCurrentRound.getText().toString());
            databaseReference.child("tournaments").child(tourId).updateChildren(value);
            dialog.dismiss();
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * The local dialog shadows the field, so opening it does not replace the round dialog stored
     * in dialog.
     */
    private void showDialogAnnouncement() {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_add_announcement,null);
        EditText etText = view.findViewById(R.id.etText);
        Button btnAdd = view.findViewById(R.id.btnAdd);

        btnAdd.setOnClickListener(view1 -> {
            if (etText.getText().toString().trim().equals("")){
                etText.setError("Required");
                return;
            }

            Map<String,Object> map = new HashMap<>();
            map.put("text",etText.getText().toString().trim());
            // timeMillis comes from the device clock and is the value loadAnnouncement orders by.
            // push() only supplies a unique key.
            map.put("timeMillis", Calendar.getInstance().getTimeInMillis());
            databaseReference.child("tournamentAnnounce").child(tourId).push().setValue(map)
                    .addOnCompleteListener(task -> {
                        // The complete listener fires on failure too, so the dialog closes either
                        // way. A failure also shows the toast below.
                        dialog.dismiss();
                    }).addOnFailureListener(e -> {
                        Toast.makeText(this, "Add Announcement Failed", Toast.LENGTH_LONG).show();
            });
        });

        dialog.setView(view);
        dialog.show();
    }


    /**
     * .info/connected is the Realtime Database's built-in flag for whether this client is
     * connected to the server. While it is false, the tvCheckUpdate view is shown.
     */
    public void checkConnection(){
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Unboxing assumes the flag always holds a value.
                boolean connected = snapshot.getValue(Boolean.class);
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
        // These match the listeners added in onResume, plus the pairs listener. The notification
        // and connection listeners are removed in onDestroy.
        if (tournamentListener != null)
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        if (announcementListener != null)
            databaseReference.child("tournamentAnnounce").child(tourId).removeEventListener(announcementListener);
        if (pairsListener != null)
            databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (notificationListener != null)
            databaseReference.child("notifications").child(tourId).child("director").child("unread").removeEventListener(notificationListener);
        if (connectionListener != null)
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        super.onDestroy();
    }
}
