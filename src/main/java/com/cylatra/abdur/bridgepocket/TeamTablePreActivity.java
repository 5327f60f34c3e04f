/*
 * Shows one team-match table before play: it reads the table and tournament nodes while the screen
 * is in the foreground, then finds this table's match in the current round and fills in team
 * names, seat letters and player names. The TABLE_NUM extra carries the table number with the room
 * digit appended, and that pair keys every table path used here. The tournament listener drives
 * the match lookup, because the round path depends on the current round. The button forwards what
 * was gathered to the main or post screen, and a device listener kept until destroy returns to the
 * main screen once this device's node disappears.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

import java.util.Objects;

public class TeamTablePreActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    
    private String tourId;
    private String tableNum;
    private String roomType;
    /**
     * Board range text such as "9 - 16", set by the tournament listener and passed on by the
     * button.
     */
    private String board;

    /**
     * The first three are attached in onResume and detached in onPause; the device listener lives
     * from onCreate to onDestroy.
     */
    private ValueEventListener tableListener, tournamentListener, tournamentTMListener, deviceListener;
    /**
     * Kept so the round-match listener can be detached from the exact path it was attached to when
     * the round changes.
     */
    private DatabaseReference tournamentTMRef, deviceRef;

    private TextView tvHTTeam, tvHT1, tvHT2, tvHTPos1, tvHTPos2;
    private TextView tvVTTeam, tvVT1, tvVT2, tvVTPos1, tvVTPos2;
    private TextView tvBoard;
    private Button btn;

    /**
     * Latest values delivered by the listeners; they stay null until the first callback arrives,
     * and the button and back handling read them.
     */
    private Table table;
    private Tournament tournament;
    private TeamMatch match;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_table_pre);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        String tableNumRoom = getIntent().getStringExtra("TABLE_NUM");
        // The last character is the room digit and the rest is the table number, e.g. "120" gives
        // tableNum "12" and roomType "0" (open room); any other digit is treated as the closed
        // room.
        tableNum = tableNumRoom.substring(0, tableNumRoom.length() - 1);
        roomType = String.valueOf(tableNumRoom.charAt(tableNumRoom.length() - 1));
        String roomTypeText = roomType.equals("0") ? "OPEN ROOM" : "CLOSED ROOM";
        // Provisional title; the tournament listener replaces it with one that includes the round.
        setTitle("TABLE " + tableNum + " - " + roomTypeText);

        setViews();

        // Registered once here rather than in onResume, so the check keeps running while another
        // screen is on top.
        checkDeviceConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached on every resume and removed in onPause, so this data stays live
        // only while the screen is visible.
        loadTable();
        loadTournament();
    }

    public void setViews(){
        tvHTTeam = findViewById(R.id.tvHTTeam);
        tvHT1 = findViewById(R.id.tvHT1);
        tvHT2 = findViewById(R.id.tvHT2);
        tvHTPos1 = findViewById(R.id.tvHTPos1);
        tvHTPos2 = findViewById(R.id.tvHTPos2);
        tvVTTeam = findViewById(R.id.tvVTTeam);
        tvVT1 = findViewById(R.id.tvVT1);
        tvVT2 = findViewById(R.id.tvVT2);
        tvVTPos1 = findViewById(R.id.tvVTPos1);
        tvVTPos2 = findViewById(R.id.tvVTPos2);
        tvBoard = findViewById(R.id.tvBoard);

        btn = findViewById(R.id.button);
        // The destination depends on the table status at click time: an ended table opens the post
        // screen and this screen is closed, otherwise the main play screen opens and this one
        // stays on the back stack.
        btn.setOnClickListener(v -> {
            boolean isEnded = table.getStatus() != null && table.getStatus().equals("ended");
            Intent intent = new Intent(this, isEnded ? TeamTablePostActivity.class : TeamTableMainActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("TABLE_NUM", tableNum);
            intent.putExtra("ROOM_TYPE", roomType);
            intent.putExtra("BOARD", board);
            intent.putExtra("TEAM_MATCH", match);
            intent.putExtra("ROUND", tournament.getCurrentRound());
            intent.putExtra("SCORING", tournament.getScoring());
            intent.putExtra("BOARD_PER", tournament.getBoardPer());
            intent.putExtra("MINI_BRIDGE", tournament.isMiniBridge());
            // Passes only whether a QR link exists, together with the device id recorded on the
            // table.
            intent.putExtra("IS_TABLE_QR_CONNECTED", table.getTableQR() != null);
            intent.putExtra("DEVICE_ID", table.getDeviceId());
            startActivity(intent);

            // finish this activity if table has marked 'ended'
            if (isEnded)
                TeamTablePreActivity.this.finish();
        });
    }

    public void loadTable(){
        tableListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                table = snapshot.getValue(Table.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // The child key re-joins number and room digit, e.g. "12" + "0" gives "120", the same form
        // as the TABLE_NUM extra.
        databaseReference.child("table").child(tourId).child(tableNum + roomType).addValueEventListener(tableListener);
    }

    private void loadTournament(){
        tournamentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                tournament = snapshot.getValue(Tournament.class);

                // The range runs from the lowest board to lowest board plus boardPer minus one,
                // e.g. lowest 9 with boardPer "8" gives "9 - 16".
                board = tournament.getLowestBoard() + " - " + (tournament.getLowestBoard() + Integer.parseInt(tournament.getBoardPer())-1);
                tvBoard.setText(board);

                String roomTypeText = roomType.equals("0") ? "OPEN ROOM" : "CLOSED ROOM";
                setTitle("TABLE " + tableNum + " - ROUND " + tournament.getCurrentRound() + " - " + roomTypeText);

                // Re-run on every tournament update so the match listener follows the current
                // round.
                loadTournamentTM();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        };
        databaseReference.child("tournaments").child(tourId).addValueEventListener(tournamentListener);
    }

    private void loadTournamentTM(){
        // Detach the listener from the previous round's path first; without this each tournament
        // update would stack another listener.
        if (tournamentTMRef != null && tournamentTMListener != null) {
            tournamentTMRef.removeEventListener(tournamentTMListener);
        }
        tournamentTMListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dss : snapshot.getChildren()){
                    TeamMatch mat = dss.getValue(TeamMatch.class);

                    // Skips entries that fail to map or belong to another table; table numbers
                    // compare as longs, so "12" matches 12.
                    if (mat == null || mat.getTable() != Long.parseLong(tableNum)) continue;

                    match = mat;
                    match.setId(dss.getKey());
                    match.setRound("Round " + tournament.getCurrentRound());

                    // In a bye, one side shows the bye string and the other the name already
                    // stored on the match; only the non-bye branch fetches names, sets seat
                    // letters and makes the button visible.
                    if (match.getHtId().equals("bye")) {
                        tvHTTeam.setText(R.string.bye);
                        tvVTTeam.setText(mat.getVt());
                    } else if (match.getVtId().equals("bye")) {
                        tvHTTeam.setText(mat.getHt());
                        tvVTTeam.setText(R.string.bye);
                    } else {
                        loadTeamName(tvHTTeam, mat, true);
                        loadTeamName(tvVTTeam, mat, false);
                        // The open room seats the home team North-South and the visitors
                        // East-West; the closed room swaps them.
                        if (roomType.equals("0")) {
                            tvHTPos1.setText("N");
                            tvHTPos2.setText("S");
                            tvVTPos1.setText("E");
                            tvVTPos2.setText("W");
                        } else {
                            tvHTPos1.setText("E");
                            tvHTPos2.setText("W");
                            tvVTPos1.setText("N");
                            tvVTPos2.setText("S");
                        }
                        btn.setVisibility(View.VISIBLE);
                    }

                    // Only the first entry for this table is used.
                    break;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        };
        // The round key is built the same way as the label set on the match, e.g. "Round 3".
        tournamentTMRef = databaseReference.child("tournamentTMs").child(tourId).child("Round " + tournament.getCurrentRound());
        tournamentTMRef.addValueEventListener(tournamentTMListener);
    }

    private void loadTeamName(TextView textView, TeamMatch match, boolean ht) {
        String teamId = ht ? match.getHtId() : match.getVtId() ;
        databaseReference.child("teams").child(tourId).child(teamId).child("teamName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String teamName = snapshot.getValue(String.class);

                // A missing name leaves the view as it was.
                if (teamName == null) return;

                textView.setText(teamName);
                // The name is written back onto the match so the button passes it on; each seat
                // label shows the player stored for that seat, or the team name when none is set,
                // and the seats read follow the same open/closed swap as the letters.
                if (ht) {
                    match.setHt(teamName);
                    if (roomType.equals("0")) {
                        tvHT1.setText(Objects.toString(match.getHtN(), teamName));
                        tvHT2.setText(Objects.toString(match.getHtS(), teamName));
                    } else {
                        tvHT1.setText(Objects.toString(match.getHtE(), teamName));
                        tvHT2.setText(Objects.toString(match.getHtW(), teamName));
                    }
                } else {
                    match.setVt(teamName);
                    if (roomType.equals("0")) {
                        tvVT1.setText(Objects.toString(match.getVtE(), teamName));
                        tvVT2.setText(Objects.toString(match.getVtW(), teamName));
                    } else {
                        tvVT1.setText(Objects.toString(match.getVtN(), teamName));
                        tvVT2.setText(Objects.toString(match.getVtS(), teamName));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void checkDeviceConnection() {
        // The device node is keyed by this device's ANDROID_ID.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceRef = databaseReference.child("device").child(deviceId);
        deviceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing device node sends the user to the main screen and closes this one;
                // this also applies on the first read, so a device with no node leaves at once.
                if (snapshot.getValue() == null) {
                    Intent intent = new Intent(TeamTablePreActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        deviceRef.addValueEventListener(deviceListener);
    }

    @Override
    public void onBackPressed(){
        // With no table loaded yet, back behaves normally.
        if (table == null) {
            super.onBackPressed();
            return;
        }
        // With a QR link, the table's deviceId is cleared only when it names this device, then
        // this device's node is deleted before leaving; when the table has no QR link the press is
        // consumed and the screen stays.
        if (table.getTableQR() != null){
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (table.getDeviceId() != null && table.getDeviceId().equals(deviceId)) {
                databaseReference.child("table").child(tourId).child(tableNum + roomType).child("deviceId").removeValue();
            }

            // delete the device from database
            databaseReference.child("device").child(deviceId).removeValue();

            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Detaches the three listeners attached in onResume; the round listener is removed from a
        // path rebuilt from the current round.
        if (tableListener!=null) {
            databaseReference.child("table").child(tourId).child(tableNum + roomType).removeEventListener(tableListener);
        }
        if (tournamentListener != null) {
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        }
        if (tournamentTMListener != null) {
            databaseReference.child("tournamentTMs").child(tourId).child("Round " + tournament.getCurrentRound())
                    .removeEventListener(tournamentTMListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        if (deviceRef != null && deviceListener != null) {
            deviceRef.removeEventListener(deviceListener);
        }
        super.onDestroy();
    }
}
