/*
 * Builds the director's control screen for one team tournament, whose key arrives as the "ID"
 * intent extra. It keeps live database listeners on the tournament record, its teams, team
 * requests, announcements, notifications, chat counts and the connection state, and refreshes
 * labels, badges and the button grid on every change. Each listener goes through listen() so
 * onDestroy can detach all of them. loadTeams drives loadTournament, so the team count is always
 * current when the setup-versus-running layout is chosen. Dialogs start the tournament, edit the
 * round and post announcements, writing back to the database and stamping lastUpdate.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.AnnouncementAdapter;
import com.cylatra.abdur.bridgepocket.layout.RearrangingGridLayout;
import com.cylatra.abdur.bridgepocket.object.Announcement;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class TeamDirectorActivity extends AppCompatActivity {

    /**
     * tourName stays null until the first tournament snapshot arrives, so screens opened earlier
     * receive a null "NAME" extra.
     */
    private String tourId,tourName;
    /**
     * tvNotif and tvChat live in toolbar action views and are only assigned in
     * onCreateOptionsMenu, so their listeners check them for null.
     */
    private TextView tvTourId,tvDate,tvCategory,tvLevel,tvTeams,tvRound,tvMaxRound,tvNotif,tvTeamRequest,tvNotice3Teams,tvChat;
    /**
     * Both the start dialog and the edit-round dialog reassign etRound, etLowest and etBoard. They
     * always point at the most recently shown dialog, which is the one whose button calls
     * startTournament or saveRound.
     */
    private EditText etRound,etLowest,etBoard,etCurrentRound;
    private ImageView btnEditRound,imgTeamMatches,imgRank;
    private Button btnStart;

    /**
     * Root reference of the Realtime Database. saveRound writes paths relative to it, and the
     * other methods build child paths from it.
     */
    private DatabaseReference databaseReference;
    private ProgressDialog progressDialog;
    /**
     * Holds the start or edit-round dialog so startTournament and saveRound can dismiss it. The
     * announcement dialog uses its own local variable and does not replace this one.
     */
    private AlertDialog dialog;
    private View btnTeamMatches,btnRank;
    private RearrangingGridLayout gridLayout;

    /**
     * Null until the first tournament snapshot arrives. Click handlers that need tournament
     * settings check it and show a toast instead.
     */
    private Tournament tournament;
    /**
     * Refreshed by loadTeams. loadTournament reads it for the three-team notice and saveRound
     * reads it for the number of tables.
     */
    private long teamsCount = 0;

    private AnnouncementAdapter adapter;
    private final List<Announcement> announcementList = new ArrayList<>();

    /**
     * Maps each registered listener to the query it is attached to, so it can be removed later by
     * key. Keys are listener instances, so the same listener object cannot be tracked on two
     * queries at once.
     */
    private final Map<ValueEventListener, Query> activeListeners = new HashMap<>();
    /**
     * Kept so that each re-registration can first detach the previous instance. Without this,
     * repeated calls would stack duplicate listeners.
     */
    private ValueEventListener tournamentListener, readCountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_director);
        // Zero elevation on the action bar. Assumes the theme provides an action bar; otherwise
        // requireNonNull throws here.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // tourId is used unchecked in every path below, so the launching intent must supply "ID".
        tourId = getIntent().getStringExtra("ID");

        // keepSynced keeps these subtrees cached and current even though this screen does not read
        // them, so child screens opened from here have the data locally.
        databaseReference.child("tournamentTMs").child(tourId).keepSynced(true);
        databaseReference.child("teams").child(tourId).keepSynced(true);
        databaseReference.child("teamScore").child(tourId).keepSynced(true);
        databaseReference.child("teamBoards").child(tourId).keepSynced(true);
        databaseReference.child("pairs").child(tourId).keepSynced(true);
        databaseReference.child("pairNum").child(tourId).keepSynced(true);

        databaseReference.child("scores").child(tourId).keepSynced(true);
        databaseReference.child("swissPairScores").child(tourId).keepSynced(true);

        // setViews must run before the loaders because the listeners write into the views it
        // finds. setRecyclerView must create the adapter before loadAnnouncement calls
        // notifyDataSetChanged on it. loadTournament is not called here; loadTeams calls it once
        // the team count is known.
        setViews();
        setRecyclerView();
        checkConnection();
        loadTeams();
        loadTeamRequest();
        loadAnnouncement();
    }

    @Override
    protected void onDestroy() {
        // Detaches every listener still registered through listen(), so no callback touches views
        // after the activity is gone.
        for (Map.Entry<ValueEventListener, Query> e : activeListeners.entrySet()) e.getValue().removeEventListener(e.getKey());
        activeListeners.clear();
        super.onDestroy();
    }

    /**
     * Records the listener before attaching it. addValueEventListener returns the same listener,
     * so callers can store the result and later pass it to stopListening.
     */
    private ValueEventListener listen(Query query, ValueEventListener listener){
        activeListeners.put(listener, query);
        return query.addValueEventListener(listener);
    }

    /**
     * A listener that was never registered, including null on the first call, is absent from the
     * map, so this does nothing.
     */
    private void stopListening(ValueEventListener listener){
        Query query = activeListeners.remove(listener);
        if (query != null) query.removeEventListener(listener);
    }

    /**
     * Finds the dashboard views and wires every button. Most buttons open another screen with the
     * tournament key and an admin flag. Buttons that also pass tournament settings refuse to open
     * until the tournament has loaded.
     */
    public void setViews(){
        tvTourId = findViewById(R.id.tvTourId);
        tvDate = findViewById(R.id.tvDate);
        tvCategory = findViewById(R.id.tvCategory);
        tvLevel = findViewById(R.id.tvLevel);
        tvTeams = findViewById(R.id.tvTeams);
        tvRound = findViewById(R.id.tvRound);
        tvMaxRound = findViewById(R.id.tvMaxRound);
        tvTeamRequest = findViewById(R.id.tvRequestTeam);
        tvNotice3Teams = findViewById(R.id.tvNotice3Teams);
        gridLayout = findViewById(R.id.gridLayout);

        View btnTeams = findViewById(R.id.btnTeams);
        btnTeamMatches = findViewById(R.id.btnTeamMatches);
        btnRank = findViewById(R.id.btnRank);
        imgTeamMatches = findViewById(R.id.imgTeamMatches);
        imgRank = findViewById(R.id.imgRank);
        View btnSchedule = findViewById(R.id.btnSchedule);
        View btnBulletin = findViewById(R.id.btnBulletin);
        View btnTableDevices = findViewById(R.id.btnTableDevices);
        View btnTableMonitor = findViewById(R.id.btnTableMonitor);
        View btnDirectors = findViewById(R.id.btnDirectors);

        View btnButlerPairs = findViewById(R.id.btnButlerPairs);
        View btnButlerScore = findViewById(R.id.btnButlerScore);
        View btnButlerRank = findViewById(R.id.btnButlerRank);
        View btnSetting = findViewById(R.id.btnSetting);

        btnStart = findViewById(R.id.btnStart);
        btnEditRound = findViewById(R.id.btnEditRound);
        ImageView btnEditTournament = findViewById(R.id.btnEditTournament);
        ImageView btnAdd = findViewById(R.id.btnAdd);

        // Called before any hide or show call. loadTournament later toggles grid children by index
        // (4, 5, 6), and those indices refer to the views captured here.
        gridLayout.saveViews();

        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        btnTeams.setOnClickListener(view -> {
            Intent intent = new Intent(this,TeamListActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            intent.putExtra("NAME",tourName);
            startActivity(intent);
        });

        // The settings extras are copied from the tournament as it is at click time. Later changes
        // reach the opened screen only if it reloads them itself.
        btnTeamMatches.setOnClickListener(view -> {
            if (tournament == null){
                Toast.makeText(this, "Wait for tournament loaded completely", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this,TeamMatchActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            intent.putExtra("NAME",tourName);
            intent.putExtra("BOARD_PER",tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND",tournament.getCurrentRound());
            intent.putExtra("SHOW_CURR_ROUND_IMP_VP",tournament.isShowCurrRoundImpVp());
            intent.putExtra("SHOW_CURR_ROUND_BOARDS",tournament.isShowCurrRoundBoards());
            intent.putExtra("ALLOW_PEAK_LINEUP",tournament.isAllowPeakLineup());
            intent.putExtra("ALLOW_EDIT_LINEUP",tournament.isAllowEditLineup());
            intent.putExtra("ALLOW_INPUT_LINK_BBO",tournament.isAllowInputLinkBBO());
            intent.putExtra("MINI_BRIDGE",tournament.isMiniBridge());
            startActivity(intent);
        });

        btnRank.setOnClickListener(view -> {
            if (tournament == null){
                Toast.makeText(this, "Wait for tournament loaded completely", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this,TeamRankActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            intent.putExtra("NAME",tourName);
            intent.putExtra("BOARD_PER",tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND",tournament.getCurrentRound());
            intent.putExtra("SHOW_CURR_ROUND_IMP_VP",tournament.isShowCurrRoundImpVp());
            intent.putExtra("SHOW_CURR_ROUND_BOARDS",tournament.isShowCurrRoundBoards());
            startActivity(intent);
        });

        btnSchedule.setOnClickListener(view -> {
            Intent intent = new Intent(this,ScheduleActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnBulletin.setOnClickListener(view -> {
            Intent intent = new Intent(this,BulletinActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnButlerPairs.setOnClickListener(view -> {
            Intent intent = new Intent(this,TeamButlerPairActivity.class);
            intent.putExtra("ID",tourId);
            // The movement key is "swiss_" followed by the tournament key. The Butler score screen
            // below uses the same key.
            intent.putExtra("MOVEMENT","swiss_"+tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnButlerScore.setOnClickListener(view -> {
            if (tournament == null){
                Toast.makeText(this, "Wait for tournament loaded completely", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this,TeamButlerScoreActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            intent.putExtra("PAIR_ID","Butler");
            intent.putExtra("MOVEMENT","swiss_"+tourId);
            intent.putExtra("SCORING","Butler");
            intent.putExtra("DROP_AMOUNT",tournament.getDropAmount());
            intent.putExtra("CURRENT_ROUND",tournament.getCurrentRound());
            intent.putExtra("SHOW_MP",tournament.isShowMP());
            startActivity(intent);
        });

        btnButlerRank.setOnClickListener(view -> {
            if (tournament == null){
                Toast.makeText(this, "Wait for tournament loaded completely", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this,TeamButlerRankActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("NAME",tourName);
            intent.putExtra("IS_ADMIN",true);
            intent.putExtra("BOARD",tournament.getBoardPer());
            startActivity(intent);
        });

        btnDirectors.setOnClickListener(view -> {
            Intent intent = new Intent(this,DirectorListActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("IS_ADMIN",true);
            startActivity(intent);
        });

        btnTableDevices.setOnClickListener(view -> {
            Intent intent = new Intent(this,TeamDeviceListActivity.class);
            intent.putExtra("ID",tourId);
            startActivity(intent);
        });

        btnTableMonitor.setOnClickListener(view -> {
            if (tournament == null){
                Toast.makeText(this, "Wait for tournament loaded completely", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this,TeamTableMonitorActivity.class);
            intent.putExtra("ID",tourId);
            intent.putExtra("CURRENT_ROUND",tournament.getCurrentRound());
            intent.putExtra("LOWEST_BOARD",tournament.getLowestBoard());
            intent.putExtra("BOARD_PER",tournament.getBoardPer());
            startActivity(intent);
        });

        btnSetting.setOnClickListener(view -> {
            Intent intent = new Intent(this,TeamTourSettingActivity.class);
            intent.putExtra("ID",tourId);
            startActivity(intent);
        });

        btnStart.setOnClickListener(view -> {
            // Reads the count that loadTeams wrote into tvTeams. "> 2" requires at least three
            // teams, which matches the notice loadTournament shows when teamsCount < 3.
            if (Integer.parseInt(tvTeams.getText().toString()) > 2) {
                showDialogStart();
            }else {
                Toast.makeText(this, "You must add at least 3 teams to start the tournament", Toast.LENGTH_LONG).show();
            }
        });

        // showDialogEditRound reads tournament directly. The edit button is made visible only by
        // loadTournament after a non-null tournament has been stored.
        btnEditRound.setOnClickListener(view -> showDialogEditRound());

        btnEditTournament.setOnClickListener(view -> {
            Intent intent = new Intent(this,TournamentEditActivity.class);
            intent.putExtra("ID",tourId);
            startActivity(intent);
        });

        btnAdd.setOnClickListener(view -> showDialogAnnouncement());
    }

    /**
     * Announcements arrive in ascending timeMillis order. The reversed layout draws the last item,
     * the newest, at the top. setHasFixedSize tells the RecyclerView that adapter changes do not
     * alter its own size.
     */
    public void setRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AnnouncementAdapter(this, announcementList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Re-registered on every team-count change (see loadTeams). The previous listener is stopped
     * first so only one tournament listener is ever active.
     */
    public void loadTournament(){
        stopListening(tournamentListener);
        tournamentListener = listen(databaseReference.child("tournaments").child(tourId), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                tournament = snapshot.getValue(Tournament.class);
                // A missing tournament node deserializes to null, for example after the tournament
                // is deleted. The screen then closes instead of showing stale data.
                if (tournament == null){
                    finish();
                    return;
                }
                tournament.setId(tourId);
                tourName = tournament.getName();
                setTitle(tourName);
                tvTourId.setText(tourId);
                tvDate.setText(tournament.getDate());
                tvLevel.setText(tournament.getLevel());
                tvCategory.setText(tournament.getCategory());
                // Exactly "Preparing.." marks the setup phase: only the start button shows, and
                // match and rank entries are disabled and greyed out. Any other status, such as
                // "Round 1" written by startTournament, counts as running.
                if (tournament.getStatus().equals("Preparing..")){
                    btnStart.setText(R.string.start_tournament);
                    btnStart.setVisibility(View.VISIBLE);
                    // teamsCount is already set here because loadTeams updates it before calling
                    // loadTournament.
                    tvNotice3Teams.setVisibility(teamsCount < 3 ? View.VISIBLE : View.GONE);
                    btnTeamMatches.setEnabled(false);
                    btnRank.setEnabled(false);
                    btnEditRound.setVisibility(View.GONE);
                    // Grid children 4 to 6 stay hidden during setup. After the start they appear
                    // only when the tournament has Butler activated.
                    gridLayout.hideViewAtIndex(4);
                    gridLayout.hideViewAtIndex(5);
                    gridLayout.hideViewAtIndex(6);
                    imgTeamMatches.setImageDrawable(AppCompatResources.getDrawable(TeamDirectorActivity.this,R.drawable.ic_team_match_disabled));
                    imgRank.setImageDrawable(AppCompatResources.getDrawable(TeamDirectorActivity.this,R.drawable.ic_podium_disabled));
                }else {
                    btnStart.setVisibility(View.GONE);
                    tvNotice3Teams.setVisibility(View.GONE);
                    btnTeamMatches.setEnabled(true);
                    btnRank.setEnabled(true);
                    btnEditRound.setVisibility(View.VISIBLE);
                    if (tournament.isActivateButler()){
                        gridLayout.showViewAtIndex(4);
                        gridLayout.showViewAtIndex(5);
                        gridLayout.showViewAtIndex(6);
                    }else {
                        gridLayout.hideViewAtIndex(4);
                        gridLayout.hideViewAtIndex(5);
                        gridLayout.hideViewAtIndex(6);
                    }
                    imgTeamMatches.setImageDrawable(AppCompatResources.getDrawable(TeamDirectorActivity.this,R.drawable.ic_team_match));
                    imgRank.setImageDrawable(AppCompatResources.getDrawable(TeamDirectorActivity.this,R.drawable.ic_podium));
                    // Round values are stored as strings, as startTournament and saveRound write
                    // them, so they are set directly as text.
                    tvRound.setText(tournament.getCurrentRound());
                    tvMaxRound.setText(tournament.getMaxRound());
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Every change under the teams node updates the count and then re-runs loadTournament. Adding
     * or removing a team therefore also refreshes the three-team notice.
     */
    public void loadTeams(){
        listen(databaseReference.child("teams").child(tourId), new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                teamsCount = snapshot.getChildrenCount();
                tvTeams.setText(String.valueOf(teamsCount));
                loadTournament();
            }
            @Override public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Counts the director's unread notifications. The badge hides at zero and caps at 99, so 150
     * unread shows "99".
     */
    public void countNotification(){
        listen(databaseReference.child("notifications").child(tourId).child("director").child("unread"), new ValueEventListener() {
            public void onDataChange( DataSnapshot dataSnapshot){
                if (tvNotif != null) {
                    if (dataSnapshot.getChildrenCount() == 0) {
                        if (tvNotif.getVisibility() != View.GONE) tvNotif.setVisibility(View.GONE);
                    } else {
                        tvNotif.setText(String.valueOf(Math.min(dataSnapshot.getChildrenCount(), 99)));
                        if (tvNotif.getVisibility() != View.VISIBLE) tvNotif.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override public void onCancelled( DatabaseError databaseError){}
        });
    }

    /**
     * Each change in the number of chat messages restarts the read-count listener with the new
     * total.
     */
    private void loadMessagesCount(){
        listen(databaseReference.child("chatMessages").child(tourId), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int messageCount = (int) snapshot.getChildrenCount();
                loadUserReadCount(messageCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * The message total is captured in the listener, which is why loadMessagesCount re-registers
     * it on every count change. For example, 10 messages with a stored read count of 7 shows a
     * badge of 3. When no read count is stored, all messages are treated as read and the badge
     * hides. The method does nothing without a signed-in user.
     */
    private void loadUserReadCount(final int messageCount){
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return;
        stopListening(readCountListener);
        readCountListener = listen(databaseReference.child("tournamentChat").child(tourId).child("readedCount").child(uid), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int readCount;
                // The stored value is read through toString, so it must hold an integer; anything
                // else throws NumberFormatException here.
                if (snapshot.getValue() != null) readCount = Integer.parseInt(snapshot.getValue().toString());
                else readCount = messageCount;
                int unreadCount = messageCount - readCount;
                if (tvChat != null){
                    if (unreadCount == 0){
                        if (tvChat.getVisibility() != View.GONE) tvChat.setVisibility(View.GONE);
                    }
                    else {
                        tvChat.setText(String.valueOf(Math.min(unreadCount,99)));
                        if (tvChat.getVisibility() != View.VISIBLE) tvChat.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Badge of pending team requests. It hides at zero and caps at 99, the same as the
     * notification badge.
     */
    private void loadTeamRequest(){
        listen(databaseReference.child("teamsRequest").child(tourId), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (tvTeamRequest != null){
                    if (snapshot.getChildrenCount() == 0){
                        if (tvTeamRequest.getVisibility() != View.GONE) tvTeamRequest.setVisibility(View.GONE);
                    }

                    else {
                        tvTeamRequest.setText(String.valueOf(Math.min(snapshot.getChildrenCount(),99)));
                        if (tvTeamRequest.getVisibility() != View.VISIBLE) tvTeamRequest.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    private void loadAnnouncement(){
        // orderByChild sorts the children by timeMillis ascending, and getChildren preserves that
        // order for the list.
        listen(databaseReference.child("tournamentAnnounce").child(tourId).orderByChild("timeMillis"), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The whole list is rebuilt on every change, so edits and deletions are reflected
                // without tracking individual children.
                announcementList.clear();
                for (DataSnapshot ds : snapshot.getChildren()){
                    Announcement announcement = ds.getValue(Announcement.class);
                    // A child that cannot be mapped to Announcement is skipped. Its database key
                    // becomes the item id.
                    if (announcement == null) continue;
                    announcement.setId(ds.getKey());
                    announcementList.add(announcement);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Validates the start dialog fields in order, marking only the first empty one. It then merges
     * round settings and the first-round status into the tournament node. The write is not
     * awaited: the progress and start dialogs close straight away, and tournamentListener flips
     * the screen out of setup once the new status arrives.
     */
    public void startTournament(){
        if (hasEmptyField(etRound, etLowest, etBoard)) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Starting Tournament");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Map<String,Object> map = new HashMap<>();
        map.put("maxRound",etRound.getText().toString());
        map.put("currentRound","1");
        // lowestBoard is stored as a number while the other round fields stay strings.
        // showDialogEditRound reads it back with String.valueOf.
        map.put("lowestBoard",Long.parseLong(etLowest.getText().toString().trim()));
        map.put("boardPer",etBoard.getText().toString());
        map.put("status","Round 1");
        databaseReference.child("tournaments").child(tourId).updateChildren(map);

        lastUpdate();
        progressDialog.dismiss();
        dialog.dismiss();
    }

    /**
     * Builds one multi-path update from the root so the tournament fields and the table statuses
     * are written together. The dialog closes only on success; on failure it stays open for
     * another try.
     */
    public void saveRound(){
        if (hasEmptyField(etCurrentRound, etLowest, etRound, etBoard)) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving Round");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Map<String,Object> map = new HashMap<>();
        String path = "/tournaments/"+tourId;
        map.put(path+"/currentRound",etCurrentRound.getText().toString());
        map.put(path+"/lowestBoard",Long.parseLong(etLowest.getText().toString().trim()));
        map.put(path+"/maxRound",etRound.getText().toString());
        map.put(path+"/boardPer",etBoard.getText().toString());
        // The status follows the chosen round. For example, current round 3 gives "Round 3", which
        // is not "Preparing..", so the screen stays in running mode.
        map.put(path+"/status","Round "+etCurrentRound.getText().toString());

        // One table per two teams, rounded up: 5 teams gives (5+1)/2 = 3. That resets the status
        // of keys 10, 11, 20, 21, 30 and 31 to "running", two keys per table number with suffixes
        // 0 and 1. Zero teams writes no table entries.
        for (int tableNum = 1 ; tableNum <= (teamsCount+1)/2 ; tableNum++){
            String numStr = String.valueOf(tableNum);
            map.put("/table/"+tourId+"/"+numStr+"0/status","running");
            map.put("/table/"+tourId+"/"+numStr+"1/status","running");
        }

        databaseReference.updateChildren(map).addOnCompleteListener(task -> {
            progressDialog.dismiss();
            if (task.isSuccessful()) {
                Toast.makeText(TeamDirectorActivity.this, "Updating Round Successful", Toast.LENGTH_SHORT).show();
                lastUpdate();
                dialog.dismiss();
            } else {
                Toast.makeText(TeamDirectorActivity.this, "Updating Round Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the start form with rounds, lowest board and board count. All three default to 1, and
     * each minus button stops at 1.
     */
    public void showDialogStart(){
        dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_team_start_tournament,null);

        etRound = view.findViewById(R.id.etRound);
        Button btnRoundMin = view.findViewById(R.id.btnRoundMin);
        Button btnRoundPlus = view.findViewById(R.id.btnRoundPlus);

        etLowest = view.findViewById(R.id.etLowest);
        Button btnLowestMin = view.findViewById(R.id.btnLowestMin);
        Button btnLowestPlus = view.findViewById(R.id.btnLowestPlus);

        etBoard = view.findViewById(R.id.etBoard);
        Button btnBoardMin = view.findViewById(R.id.btnBoardMin);
        Button btnBoardPlus = view.findViewById(R.id.btnBoardPlus);

        Button btnDialogStart = view.findViewById(R.id.btnStart);

        etRound.setText("1");
        etBoard.setText("1");
        etLowest.setText("1");

        // numberIn reads an empty field as 0, so minus leaves it unchanged and plus sets it to 1.
        // Non-numeric text would throw from parseInt.
        btnRoundMin.setOnClickListener(view1 -> {
            int round = numberIn(etRound);
            if (round > 1) etRound.setText(String.valueOf(round-1));
        });

        btnRoundPlus.setOnClickListener(view1 -> {
            int round = numberIn(etRound);
            etRound.setText(String.valueOf(round+1));
        });

        btnLowestMin.setOnClickListener(view1 -> {
            int num = numberIn(etLowest);
            if (num > 1) etLowest.setText(String.valueOf(num-1));
        });

        btnLowestPlus.setOnClickListener(view1 -> {
            int num = numberIn(etLowest);
            etLowest.setText(String.valueOf(num+1));
        });

        btnBoardMin.setOnClickListener(view1 -> {
            int num = numberIn(etBoard);
            if (num > 1) etBoard.setText(String.valueOf(num-1));
        });

        btnBoardPlus.setOnClickListener(view1 -> {
            int num = numberIn(etBoard);
            etBoard.setText(String.valueOf(num+1));
        });

        btnDialogStart.setOnClickListener(view1 -> startTournament());

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Pre-fills the edit form with the stored round settings. The current-round plus button is
     * capped by the tournament's saved maxRound, not by the value being edited in etRound. Raising
     * the max in this dialog only takes effect on that cap after saving.
     */
    public void showDialogEditRound(){
        dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_team_edit_round,null);

        etCurrentRound = view.findViewById(R.id.etCurrentRound);
        Button btnCurrentRoundMin = view.findViewById(R.id.btnCurrentRoundMin);
        Button btnCurrentRoundPlus = view.findViewById(R.id.btnCurrentRoundPlus);

        etLowest = view.findViewById(R.id.etLowest);
        Button btnLowestMin = view.findViewById(R.id.btnLowestMin);
        Button btnLowestPlus = view.findViewById(R.id.btnLowestPlus);

        etRound = view.findViewById(R.id.etRound);
        Button btnRoundMin = view.findViewById(R.id.btnRoundMin);
        Button btnRoundPlus = view.findViewById(R.id.btnRoundPlus);

        etBoard = view.findViewById(R.id.etBoard);
        Button btnBoardMin = view.findViewById(R.id.btnBoardMin);
        Button btnBoardPlus = view.findViewById(R.id.btnBoardPlus);

        Button btnSave = view.findViewById(R.id.btnSave);

        etCurrentRound.setText(tournament.getCurrentRound());
        etLowest.setText(String.valueOf(tournament.getLowestBoard()));
        etRound.setText(tournament.getMaxRound());
        etBoard.setText(tournament.getBoardPer());

        btnCurrentRoundPlus.setOnClickListener(view1 -> {
            int currentRound = numberIn(etCurrentRound);
            // The stored maxRound must parse as an integer. For example, with max 7 and current 7,
            // plus does nothing.
            if (currentRound < Integer.parseInt(tournament.getMaxRound())) etCurrentRound.setText(String.valueOf(currentRound+1));
        });

        btnCurrentRoundMin.setOnClickListener(view1 -> {
            int num = numberIn(etCurrentRound);
            if (num > 1) etCurrentRound.setText(String.valueOf(num-1));
        });

        btnLowestMin.setOnClickListener(view1 -> {
            int num = numberIn(etLowest);
            if (num > 1) etLowest.setText(String.valueOf(num-1));
        });

        btnLowestPlus.setOnClickListener(view1 -> {
            int num = numberIn(etLowest);
            etLowest.setText(String.valueOf(num+1));
        });

        btnRoundMin.setOnClickListener(view1 -> {
            int round = numberIn(etRound);
            if (round > 1) etRound.setText(String.valueOf(round-1));
        });

        btnRoundPlus.setOnClickListener(view1 -> {
            int round = numberIn(etRound);
            etRound.setText(String.valueOf(round+1));
        });

        btnBoardMin.setOnClickListener(view1 -> {
            int num = numberIn(etBoard);
            if (num > 1) etBoard.setText(String.valueOf(num-1));
        });

        btnBoardPlus.setOnClickListener(view1 -> {
            int num = numberIn(etBoard);
            etBoard.setText(String.valueOf(num+1));
        });

        btnSave.setOnClickListener(view1 -> saveRound());

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Uses a local dialog so the shared dialog field, which startTournament and saveRound dismiss,
     * is left untouched.
     */
    private void showDialogAnnouncement(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View v = getLayoutInflater().inflate(R.layout.dialog_add_announcement,null);

        EditText etText = v.findViewById(R.id.etText);
        Button btnAdd = v.findViewById(R.id.btnAdd);

        btnAdd.setOnClickListener(view -> {
            // Text that is empty after trimming is rejected with a field error, and nothing is
            // written.
            if (etText.getText().toString().trim().equals("")){
                etText.setError("Required");
            }else {
                Map<String,Object> map = new HashMap<>();
                map.put("text",etText.getText().toString().trim());
                // timeMillis is the device clock at posting time. loadAnnouncement orders by this
                // field, so device clocks that disagree can reorder announcements.
                map.put("timeMillis", Calendar.getInstance().getTimeInMillis());

                // push() creates a new child key for each post. The complete listener runs on both
                // success and failure, so lastUpdate is stamped and the dialog closes either way;
                // the failure listener adds a toast.
                databaseReference.child("tournamentAnnounce").child(tourId).push().setValue(map)
                        .addOnCompleteListener(task -> {
                            lastUpdate();
                            dialog.dismiss();
                        })
                        .addOnFailureListener(e -> Toast.makeText(TeamDirectorActivity.this, "Add Announcement Failed", Toast.LENGTH_LONG).show());
            }
        });

        dialog.setView(v);
        dialog.show();
    }

    /**
     * Stamps the tournament with the device's local time as text in the "yyyy/MM/dd HH:mm"
     * pattern, formatted with the default locale. Every director write in this screen calls it.
     */
    public void lastUpdate(){
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(time);
    }

    /**
     * Stops at the first empty or whitespace-only field and marks only that one. The argument
     * order therefore decides which field shows "Required" when several are empty.
     */
    private boolean hasEmptyField(EditText... fields){
        for (EditText et : fields){
            if (et.getText().toString().trim().isEmpty()){
                et.setError("Required");
                return true;
            }
        }
        return false;
    }

    /** The +/− buttons read a cleared field as 0, so + gives 1 and − leaves it empty. */
    private int numberIn(EditText et){
        String text = et.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * ".info/connected" is the database client's own connection flag. The offline notice
     * (tvCheckUpdate) is shown whenever it is false.
     */
    public void checkConnection() {
        final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        listen(connectedRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Unboxed directly, so a null value here would throw. The listener assumes the
                // flag always carries a boolean.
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
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    /**
     * The notification and chat badges live in the action views of two menu items. Their TextViews
     * exist only after the menu is inflated, so their listeners are started here rather than in
     * onCreate. Both action views use R.id.tvCount, and each lookup is scoped to its own view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_director,menu);

        MenuItem alertMenuItem = menu.findItem(R.id.menuNotif).setVisible(true);
        View notifView = alertMenuItem.getActionView();
        tvNotif = notifView.findViewById(R.id.tvCount);
        countNotification();
        notifView.setOnClickListener(v -> {
            Intent i = new Intent(TeamDirectorActivity.this, NotificationDirectorActivity.class);
            i.putExtra("ID",tourId);
            startActivity(i);
        });

        MenuItem chatMenuItem = menu.findItem(R.id.menuChat).setVisible(true);
        View chatView = chatMenuItem.getActionView();
        tvChat = chatView.findViewById(R.id.tvCount);
        loadMessagesCount();
        chatView.setOnClickListener(v -> {
            Intent i = new Intent(this, TournamentChatActivity.class);
            i.putExtra("ID",tourId);
            // tourName may still be null if the menu is tapped before the tournament loads.
            i.putExtra("NAME",tourName);
            startActivity(i);
        });
        return true;
    }
}
