/*
 * Shows the pre-round screen for one tournament table. It keeps a live listener on the table
 * record in Firebase and turns each pair number (US, TB) into a pair id and then into the pair's
 * names, filling the labels and the board range. The button routes by movement type and round:
 * into score entry (TableMainActivity), straight to the post screen, or, when it reads end table,
 * moving the table on to the next round from the movement template first. The tournament is read
 * once, and taps before it arrives are ignored. A listener on this device's entry returns to
 * MainActivity if that entry disappears, and onDestroy removes all four live listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.HashMap;
import java.util.Map;

public class TablePreActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private TextView tvUSNum, tvUS1, tvUS2, tvTBNum, tvTB1, tvTB2, tvBoard;
    private Button btn;
    /**
     * usNum and tbNum are pair numbers copied from the table record; usId and tbId are what the
     * pairNum node maps them to, either a pair key or the literal "bye". The round is kept as a
     * string and parsed only when advancing.
     */
    private String tourId, tableNum, usId, tbId, usNum, tbNum, usNext, tbNext, us1, us2, tb1, tb2, round;
    private Tournament tournament;
    private Table table;
    /**
     * Each reference is kept next to its listener so the same listener can later be detached from
     * the same location.
     */
    private DatabaseReference tableRef, usRef, tbRef, deviceRef;
    private ValueEventListener tableListener, usListener, tbListener, deviceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_pre);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Both extras are used as path segments in every database read this screen makes.
        tourId = getIntent().getStringExtra("ID");
        tableNum = getIntent().getStringExtra("TABLE_NUM");
        setTitle("TABLE " + tableNum);
        setViews();
        // These reads are asynchronous and can complete in any order, so the button handler must
        // not assume the tournament is loaded.
        loadTable();
        loadTournament();
        checkDeviceConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A listener field is assigned only after its reference, so a non-null listener means its
        // reference is set too.
        if (tableListener != null) tableRef.removeEventListener(tableListener);
        if (usListener != null) usRef.removeEventListener(usListener);
        if (tbListener != null) tbRef.removeEventListener(tbListener);
        if (deviceListener != null) deviceRef.removeEventListener(deviceListener);
    }

    public void setViews( ) {
        tvUSNum = findViewById(R.id.tvUsNum);
        tvUS1 = findViewById(R.id.tvUs1);
        tvUS2 = findViewById(R.id.tvUs2);
        tvTBNum = findViewById(R.id.tvTbNum);
        tvTB1 = findViewById(R.id.tvTb1);
        tvTB2 = findViewById(R.id.tvTb2);
        tvBoard = findViewById(R.id.tvBoard);
        btn = findViewById(R.id.button);
        btn.setOnClickListener(v -> {
            // The tournament arrives by a one-time read, so a tap before it loads does nothing.
            if (tournament == null)
                return;
            // The button label selects the mode: any label other than end table means continue or
            // finish the round.
            if (!btn.getText().toString().equals(getString(R.string.end_table))) {
                // Swiss movements are recognised by the substring "swiss_" in the movement name.
                // An ended Swiss table goes straight to the post screen.
                if (tournament.getMovement().contains("swiss_") && table.getStatus().equals("ended")) {
                    startPostActivity();
                } else if (!tournament.getMovement().contains("swiss_") && round.equals(tournament.getMaxRound()) && table.getStatus().equals("ended")) {
                    startPostActivity();
                } else {
                    Intent intent = new Intent(this, TableMainActivity.class);
                    intent.putExtra("ID", tourId);
                    intent.putExtra("TABLE_NUM", tableNum);
                    intent.putExtra("ROUND", round);
                    intent.putExtra("BOARD", table.getBoard());

                    intent.putExtra("US_ID", usId);
                    intent.putExtra("US_NUM", usNum);
                    intent.putExtra("US1", us1);
                    intent.putExtra("US2", us2);
                    intent.putExtra("US_NEXT", usNext);

                    intent.putExtra("TB_ID", tbId);
                    intent.putExtra("TB_NUM", tbNum);
                    intent.putExtra("TB1", tb1);
                    intent.putExtra("TB2", tb2);
                    intent.putExtra("TB_NEXT", tbNext);
                    intent.putExtra("MOVEMENT", tournament.getMovement());

                    intent.putExtra("SCORING", tournament.getScoring());
                    intent.putExtra("DROP_AMOUNT", tournament.getDropAmount());
                    // Reduces the table's QR field to a flag: true only when the field is present.
                    intent.putExtra("IS_TABLE_QR_CONNECTED", table.getTableQR() != null);
                    intent.putExtra("DEVICE_ID", table.getDeviceId());
                    intent.putExtra("MINI_BRIDGE", tournament.isMiniBridge());

                    startActivity(intent);
                }
            } else {
                // Reached on a bye. Outside Swiss, when rounds remain, the table is first moved to
                // the next round; otherwise the post screen opens directly.
                if (!round.equals(tournament.getMaxRound()) && !tournament.getMovement().contains("swiss_")) {
                    updateTable();
                } else {
                    startPostActivity();
                }
            }
        });
    }

    public void loadTable() {
        tableRef = databaseReference.child("table").child(tourId).child(tableNum);
        // keepSynced keeps the local cache of this node current, so reads made while offline stay
        // recent.
        tableRef.keepSynced(true);
        tableListener = tableRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every change to the table reruns the whole chain, so the pair ids and names are
                // looked up again.
                table = dataSnapshot.getValue(Table.class);
                if (table == null)
                    return;
                usNum = table.getUS();
                tbNum = table.getTB();
                round = table.getRound();
                setTitle("TABLE " + tableNum + " - ROUND " + round);
                // nextTB is assumed to accompany nextUS. When no next pair exists, both labels
                // show that rounds are finished.
                if (table.getNextUS() != null) {
                    usNext = table.getNextUS();
                    tbNext = table.getNextTB();
                } else {
                    usNext = tbNext = "Rounds Finished";
                }
                if (table.getBoard() != null) {
                    // Boards are stored comma separated and shown as a range of first to last, for
                    // example "5,6,7,8" becomes "5 - 8" and "5" stays "5".
                    String[] bds = table.getBoard().split(",");
                    tvBoard.setText(bds.length > 1 ? bds[0] + " - " + bds[bds.length - 1] : bds[0]);
                }
                // The two lookups run independently, and either may finish first.
                loadUSId();
                loadTBId();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void loadUSId() {
        // The pair-number mapping is read once per table change rather than watched.
        databaseReference.child("pairNum").child(tourId).child(usNum).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null)
                            return;
                        usId = dataSnapshot.getValue().toString();
                        // A "bye" pair has no pair record, so the labels are filled directly and
                        // the button becomes end table.
                        if (usId.equals("bye")) {
                            tvUSNum.setText(usNum);
                            tvUS1.setText(R.string.bye);
                            tvUS2.setText(R.string.bye);
                            btn.setText(R.string.end_table);
                            btn.setVisibility(View.VISIBLE);
                        } else {
                            loadUS();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    public void loadUS() {
        // Table changes call this again, so the previous listener is detached first; otherwise
        // listeners would pile up and each update would fire several times.
        if (usListener != null) usRef.removeEventListener(usListener);
        usRef = databaseReference.child("pairs").child(tourId).child(usId);
        usListener = usRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Pair pair = dataSnapshot.getValue(Pair.class);
                        if (pair == null)
                            return;
                        us1 = pair.getName1();
                        us2 = pair.getName2();
                        tvUSNum.setText(usNum);
                        tvUS1.setText(us1);
                        tvUS2.setText(us2);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    public void loadTBId() {
        databaseReference.child("pairNum").child(tourId).child(tbNum).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null)
                            return;
                        tbId = dataSnapshot.getValue().toString();
                        if (tbId.equals("bye")) {
                            tvTBNum.setText(tbNum);
                            tvTB1.setText(R.string.bye);
                            tvTB2.setText(R.string.bye);
                            btn.setText(R.string.end_table);
                            btn.setVisibility(View.VISIBLE);
                        } else {
                            loadTB();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    public void loadTB() {
        if (tbListener != null) tbRef.removeEventListener(tbListener);
        tbRef = databaseReference.child("pairs").child(tourId).child(tbId);
        tbListener = tbRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Pair pair = dataSnapshot.getValue(Pair.class);
                        if (pair == null)
                            return;
                        tb1 = pair.getName1();
                        tb2 = pair.getName2();
                        tvTBNum.setText(tbNum);
                        tvTB1.setText(tb1);
                        tvTB2.setText(tb2);
                        // Only the TB side reveals the button, so without a bye it stays hidden
                        // until the TB names load.
                        btn.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    private void loadTournament() {
        databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Later edits to the tournament are not seen on this screen.
                        tournament = dataSnapshot.getValue(Tournament.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    private void updateTable() {
        // Reads the movement template at movements/<movement>/<round + 1>/<tableNum>; for round
        // "3" that is child "4".
        databaseReference.child("movements").child(tournament.getMovement()).child(String.valueOf(Integer.parseInt(round) + 1)).child(tableNum).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Table tbl = dataSnapshot.getValue(Table.class);
                        if (tbl == null)
                            return;
                        StringBuilder sb = new StringBuilder();
                        long l1, l2;
                        // With set s, boards per set b and lowest board L, the range runs from s*b
                        // - b + L to s*b + L - 1. For example s=2, b=4, L=1 gives 5 to 8. The
                        // first operand is cast to long, so the product is computed in long.
                        l1 = (long)Integer.parseInt(tbl.getSet()) * Integer.parseInt(tournament.getBoardPer()) - Integer.parseInt(tournament.getBoardPer()) + tournament.getLowestBoard();
                        l2 = (long)Integer.parseInt(tbl.getSet()) * Integer.parseInt(tournament.getBoardPer()) + tournament.getLowestBoard() - 1;
                        // Appends each board below l2 with a trailing comma, then l2 alone, so
                        // "5,6,7,8" has no trailing comma. With one board per set, l1 equals l2
                        // and only that board is written.
                        for (; l1 < l2; l1++) {
                            sb.append(l1).append(",");
                        }
                        sb.append(l2);

                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put("US", tbl.getUS());
                        childUpdates.put("TB", tbl.getTB());
                        childUpdates.put("round", String.valueOf(Integer.parseInt(round) + 1));
                        childUpdates.put("board", sb.toString());
                        // A template row with a next pair keeps the table running. Without one,
                        // the table is marked ended and the stale next fields are deleted.
                        if (tbl.getNextUS() != null) {
                            childUpdates.put("status", "running");
                            childUpdates.put("nextUS", tbl.getNextUS());
                            childUpdates.put("nextTB", tbl.getNextTB());
                        } else {
                            childUpdates.put("status", "ended");
                            databaseReference.child("table").child(tourId).child(tableNum).child("nextUS").removeValue();
                            databaseReference.child("table").child(tourId).child(tableNum).child("nextTB").removeValue();
                        }
                        // updateChildren writes only the listed keys and leaves the table's other
                        // fields, such as deviceId, untouched.
                        databaseReference.child("table").child(tourId).child(tableNum).updateChildren(childUpdates);
                        // The post screen opens right after the writes are issued, without waiting
                        // for them to complete.
                        startPostActivity();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    public void startPostActivity() {
        // On Swiss movements the next-pair labels are replaced with a round-finished text.
        if (tournament.getMovement().contains("swiss_")) {
            tbNext = "Round Finished";
            usNext = "Round Finished";
        }
        Intent intent = new Intent(this, TablePostActivity.class);
        intent.putExtra("ID", tourId);
        intent.putExtra("TABLE_NUM", tableNum);
        intent.putExtra("US_NEXT", usNext);
        intent.putExtra("TB_NEXT", tbNext);
        intent.putExtra("ROUND", round);
        intent.putExtra("IS_TABLE_QR_CONNECTED", table.getTableQR() != null);
        intent.putExtra("DEVICE_ID", table.getDeviceId());
        startActivity(intent);
        // finish removes this screen from the back stack, so back from the post screen does not
        // return here.
        finish();
    }


    public void checkDeviceConnection() {
        // The device entry is keyed by this device's ANDROID_ID.
        String android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        deviceRef = databaseReference.child("device").child(android_id);
        deviceListener = deviceRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only a missing entry triggers this; the entry's contents are ignored.
                        if (dataSnapshot.getValue() == null) {
                            Intent intent = new Intent(TablePreActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Before the table has loaded, back behaves normally.
        if (table == null) {
            super.onBackPressed();
            return;
        }
        // Back leaves only on QR-connected tables; on other tables the press is ignored.
        if (table.getTableQR() != null) {
            String android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // The table's deviceId is cleared only when this device holds it, so another device's
            // claim is left alone.
            if (table.getDeviceId() != null && table.getDeviceId().equals(android_id)) {
                databaseReference.child("table").child(tourId).child(tableNum).child("deviceId").removeValue();
            }
            // The device entry is deleted whether or not this device held the table.
            databaseReference.child("device").child(android_id).removeValue();
            super.onBackPressed();
        }
    }
}
