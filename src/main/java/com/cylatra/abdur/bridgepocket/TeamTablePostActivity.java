/*
 * Shows what a table can do after it has ended: open the match result, match list, ranking or
 * schedule, then either move on to the next table or release the device. It keeps live copies of
 * the table node and the tournament. The table copy decides whether closing also clears the
 * table's deviceId, and the tournament copy supplies the name for two of the buttons.
 * IS_TABLE_QR_CONNECTED decides whether Close or Next is shown and how back behaves. onDestroy
 * detaches both listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;
import com.cylatra.abdur.bridgepocket.object.Tournament;

public class TeamTablePostActivity extends AppCompatActivity {
    DatabaseReference databaseReference;
    boolean isTableQrConnected;
    /**
     * tableNum and roomType together form the table key, so table "3" in room "0" is "30".
     */
    String tableNum, tourId, roomType, round, deviceId;
    Tournament tournament;
    Table table;
    private TeamMatch match;
    private ValueEventListener tableListener, tournamentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_table_post);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        deviceId = getIntent().getStringExtra("DEVICE_ID");
        tableNum = getIntent().getStringExtra("TABLE_NUM");
        roomType = getIntent().getStringExtra("ROOM_TYPE");
        round = getIntent().getStringExtra("ROUND");
        match = (TeamMatch) getIntent().getSerializableExtra("TEAM_MATCH");
        String room = getIntent().getStringExtra("ROOM_TYPE");
        // Defaults to true when the extra is absent, so the Close path applies unless the caller
        // passes false.
        isTableQrConnected = getIntent().getBooleanExtra("IS_TABLE_QR_CONNECTED", true);
        if (room.equals("0"))
            room = "OPEN ROOM";
        else
            room = "CLOSED ROOM";
        setTitle("TABLE " + tableNum + " - " + "ROUND " + round + " - " + room);

        setViews();
        loadTable();
        loadTournament();
    }

    public void setViews() {
        Button btnResult = findViewById(R.id.btnResult);
        Button btnMatchList = findViewById(R.id.btnTeamMatches);
        Button btnRank = findViewById(R.id.btnRank);
        Button btnSchedule = findViewById(R.id.btnSchedule);
        Button btnNext = findViewById(R.id.btnNext);
        Button btnClose = findViewById(R.id.btnClose);

        // The layout is expected to start with both buttons hidden. Only one of them is made
        // visible here.
        if (isTableQrConnected) {
            btnClose.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        btnResult.setOnClickListener(v -> {
            // Builds on the incoming intent, so the tournament and table extras travel along with
            // the added match id and match.
            Intent intent = getIntent().setClass(TeamTablePostActivity.this, TeamMatchDetailActivity.class);
            intent.putExtra("ID_MATCH", match.getId());
            intent.putExtra("TEAM_MATCH", match);
            startActivity(intent);
        });

        btnMatchList.setOnClickListener(v -> {
            // The tournament arrives asynchronously. Until its first value comes in, these buttons
            // do nothing, because they need its name.
            if (tournament == null) return;
            Intent intent = new Intent(TeamTablePostActivity.this, TeamMatchActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("NAME", tournament.getName());
            startActivity(intent);
        });

        btnRank.setOnClickListener(v -> {
            if (tournament == null) return;
            Intent intent = new Intent(TeamTablePostActivity.this, TeamRankActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            intent.putExtra("NAME", tournament.getName());
            startActivity(intent);
        });

        btnSchedule.setOnClickListener(v -> {
            Intent intent = new Intent(TeamTablePostActivity.this, ScheduleActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("IS_ADMIN", false);
            startActivity(intent);
        });

        btnNext.setOnClickListener(v -> {
            Intent intent = getIntent().setClass(TeamTablePostActivity.this, TeamTablePreActivity.class);
            // Replaces TABLE_NUM with the combined key, for example "3" becomes "30", before the
            // intent is passed on to TeamTablePreActivity.
            intent.putExtra("TABLE_NUM", tableNum + roomType);
            startActivity(intent);
            finish();
        });

        btnClose.setOnClickListener(v -> {
            // The device node is always removed. The table's deviceId is cleared only when the
            // table is still bound to this device, so a table already claimed by another device is
            // left alone.
            String currentDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (table != null && table.getDeviceId() != null && table.getDeviceId().equals(currentDeviceId)) {
                databaseReference.child("table").child(tourId).child(tableNum + roomType).child("deviceId").removeValue();
                databaseReference.child("device").child(currentDeviceId).removeValue();
                finish();
            } else {
                databaseReference.child("device").child(currentDeviceId).removeValue();
                finish();
            }
        });
    }

    public void loadTable() {
        DatabaseReference tableRef = databaseReference.child("table").child(tourId).child(tableNum + roomType);
        // keepSynced keeps this node cached and updated locally, so table is likely to be filled
        // before the user presses Close or back.
        tableRef.keepSynced(true);
        tableListener = tableRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                table = dataSnapshot.getValue(Table.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void loadTournament() {
        tournamentListener = databaseReference.child("tournaments").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                tournament = dataSnapshot.getValue(Tournament.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A listener is removed by the same listener object on the same path, so rebuilding the
        // reference here detaches what was added earlier.
        if (tableListener != null)
            databaseReference.child("table").child(tourId).child(tableNum + roomType).removeEventListener(tableListener);
        if (tournamentListener != null)
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Before the table has loaded, back simply leaves the screen and no device cleanup runs.
        if (table == null) {
            super.onBackPressed();
            return;
        }

        if (isTableQrConnected) {
            String currentDeviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Releases the table only if it is bound to this device. In both branches this
            // device's own entry is removed before leaving.
            if (table.getDeviceId() != null && table.getDeviceId().equals(currentDeviceId)) {
                databaseReference.child("table").child(tourId).child(tableNum + roomType).child("deviceId").removeValue();
                databaseReference.child("device").child(currentDeviceId).removeValue();
                super.onBackPressed();
            } else {
                databaseReference.child("device").child(currentDeviceId).removeValue();
                super.onBackPressed();
            }
        }
    }
}
