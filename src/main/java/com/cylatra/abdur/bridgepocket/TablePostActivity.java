/*
 * Shows a table's next assignments after it ends a round, with buttons for the movement, the
 * ranking, the next round and closing the table. The next-table texts come from intent extras set
 * by TableMainActivity. Live listeners keep the table and tournament records current, and the
 * tournament record decides whether Next and Rank can be used. When the device is bound to the
 * table by QR, Close and Back release that binding in the database before leaving.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.Tournament;

public class TablePostActivity extends AppCompatActivity {
    DatabaseReference databaseReference;
    Tournament tournament;
    Table table;
    String tableNum, round, tourId, deviceId;
    /**
     * Defaults to true when the extra is absent. It decides whether Close is shown, whether Next
     * can appear and what Back does.
     */
    boolean isTableQrConnected;
    Button btnMovement, btnRank, btnNext, btnClose;
    ValueEventListener tableListener, tournamentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_post);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Intent i = getIntent();
        tourId = i.getStringExtra("ID");
        deviceId = i.getStringExtra("DEVICE_ID");
        tableNum = i.getStringExtra("TABLE_NUM");
        round = i.getStringExtra("ROUND");
        setTitle("TABLE "+tableNum+" - ROUND "+round);
        isTableQrConnected = getIntent().getBooleanExtra("IS_TABLE_QR_CONNECTED", true);

        setViews();
        loadTable();
        loadTournament();
    }

    public void setViews() {
        TextView tvNSNext = findViewById(R.id.tvNSNext);
        TextView tvEWNext = findViewById(R.id.tvEWNext);
        btnMovement = findViewById(R.id.btnMovement);
        btnRank = findViewById(R.id.btnRank);
        btnNext = findViewById(R.id.btnNext);
        btnClose = findViewById(R.id.btnClose);

        String usNext = getIntent().getStringExtra("US_NEXT");
        String tbNext = getIntent().getStringExtra("TB_NEXT");

        // The next-table text has three cases: "Rounds Finished" hides Next, "Round Finished" (set
        // for swiss) is shown as it is, and any other value is formatted. A value whose first
        // character is 'U' and whose text from the third character on is "5" becomes "to Table 5
        // NS". Any other first character gives EW.
        if(usNext.equals("Rounds Finished")){
            btnNext.setVisibility(View.GONE);
        } else if(usNext.equals("Round Finished")){
            // texts are shown as they are
        } else {
            usNext = "to Table "+usNext.substring(2)+" "+ (usNext.charAt(0)=='U'?"NS":"EW");
            tbNext = "to Table "+tbNext.substring(2)+" "+ (tbNext.charAt(0)=='U'?"NS":"EW");
            // Next only appears for devices that are not bound to the table by QR.
            if(!isTableQrConnected) {
                btnNext.setVisibility(View.VISIBLE);
            }
        }

        tvNSNext.setText(usNext);
        tvEWNext.setText(tbNext);

        if(isTableQrConnected) btnClose.setVisibility(View.VISIBLE);

        btnMovement.setOnClickListener(view -> {
            // Both buttons need the tournament record, so they do nothing until loadTournament has
            // delivered it.
            if (tournament == null) return;
            Intent intent = new Intent(TablePostActivity.this, PairMovementActivity.class);
            intent.putExtra("MOVEMENT", tournament.getMovement());
            intent.putExtra("LOW", tournament.getLowestBoard());
            intent.putExtra("BOARD", tournament.getBoardPer());
            intent.putExtra("CURRENT_ROUND", tournament.getCurrentRound());
            intent.putExtra("MAX_ROUND", tournament.getMaxRound());
            startActivity(intent);
        });
        btnRank.setOnClickListener(view -> {
            if (tournament == null) return;
            Intent intent = new Intent(TablePostActivity.this, PairRankActivity.class);
            // Only VPs opens the per-round ranking. IMPs, Matchpoints and any other scoring keep
            // the default PairRankActivity.
            switch (tournament.getScoring()){
                case "IMPs":
                    intent= new Intent(TablePostActivity.this,PairRankActivity.class);
                    break;
                case "Matchpoints":
                    intent= new Intent(TablePostActivity.this,PairRankActivity.class);
                    break;
                case "VPs":
                    intent= new Intent(TablePostActivity.this, PairRankPerRoundActivity.class);
                    break;
            }
            intent.putExtra("ID", getIntent().getStringExtra("ID"));
            intent.putExtra("NAME", tournament.getName());
            intent.putExtra("BOARD", tournament.getBoardPer());
            startActivity(intent);
        });
        btnNext.setOnClickListener(view -> {
            // Passes the same intent, with all its extras, on to TablePreActivity for the next
            // round.
            Intent intent = getIntent().setClass(TablePostActivity.this, TablePreActivity.class);
            startActivity(intent);
            finish();
        });
        btnClose.setOnClickListener(view -> {
            if (table == null) return;
            // Compares with this device's ANDROID_ID, and this local variable shadows the deviceId
            // field from the intent.
            String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            // The table's device binding is removed only if it belongs to this device, so another
            // device that holds the table keeps it. This device's own device entry is removed
            // either way.
            if(table.getDeviceId()!=null) {
                if (table.getDeviceId().equals(deviceId)) {
                    databaseReference.child("table").child(tourId).child(tableNum).child("deviceId").removeValue();
                }
            }
            databaseReference.child("device").child(deviceId).removeValue();
            finish();
        });
    }

    public void loadTable() {
        DatabaseReference dbRef = databaseReference.child("table").child(tourId).child(tableNum);
        // keepSynced keeps this table node cached and synced while the app runs.
        dbRef.keepSynced(true);
        tableListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stored for Close and Back, which check which device the table is bound to.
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
            public void onDataChange(DataSnapshot dataSnapshot) {
                tournament = dataSnapshot.getValue(Tournament.class);
                if (tournament == null ) return;
                // In swiss, a device not bound by QR may go on only once the tournament's current
                // round differs from the round this table played. Because the listener is live,
                // Next appears as soon as that value changes.
                if(tournament.getMovement().contains("swiss_") && !isTableQrConnected) {
                    if (round.equals(tournament.getCurrentRound())) {
                        btnNext.setVisibility(View.GONE);
                    } else {
                        btnNext.setVisibility(View.VISIBLE);
                    }
                }

                // The Rank button follows the tournament's show-rank flag live.
                btnRank.setEnabled(tournament.isShowRank());

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both live listeners from the same paths they were added on.
        if (tableListener != null) {
            databaseReference.child("table").child(tourId).child(tableNum).removeEventListener(tableListener);
        }
        if (tournamentListener != null) {
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Before the table has loaded, Back behaves normally.
        if(table==null) {
            super.onBackPressed();
            return;
        }
        // For a QR-bound device, Back releases the binding the same way Close does. For other
        // devices, once the table has loaded, Back is ignored.
        if(isTableQrConnected){
            String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            if(table.getDeviceId()!=null) {
                if (table.getDeviceId().equals(deviceId)) {
                    databaseReference.child("table").child(tourId).child(tableNum).child("deviceId").removeValue();
                }
            }
            databaseReference.child("device").child(deviceId).removeValue();
            super.onBackPressed();
        }
    }
}
