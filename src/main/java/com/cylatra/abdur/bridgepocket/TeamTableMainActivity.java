/*
 * Runs one table of a team match for one room: it reads the tournament, match, table, room and
 * board range from the launching intent, shows the four seats, and lists which boards in the range
 * are still to play and which already have a score for this room. loadTournament must succeed
 * before loadContractPlayed runs, because the live board listener refreshes adapters that
 * setRecyclerView creates. Ending the table goes through checkCurrentRound, which marks the table
 * ended only if the tournament's round still matches the loaded one, then always passes the same
 * intent on to TeamTablePostActivity. onDestroy detaches the board and connection listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.TableBoardListAdapter;
import com.cylatra.abdur.bridgepocket.adapter.TeamContractPlayedAdapter;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class TeamTableMainActivity extends AppCompatActivity {
    /**
     * Values come from intent extras. roomType "0" means the open room and any other value is
     * shown as the closed room, and board is a range such as "1-8".
     */
    private String tourId, roomType, tableNum, board, round;
    /**
     * Board numbers in the range that have no score for this room yet. The board listener rebuilds
     * it, and adapterBoard displays it.
     */
    List<String> boardList = new ArrayList<>();
    /**
     * Boards that already have a score for this room. The list is shared by reference with
     * adapterContract, so both lists are cleared and refilled in place and never replaced.
     */
    List<TeamBoard> boardPlayedList = new ArrayList<>();
    DatabaseReference databaseReference;
    RecyclerView rvBoard, rvContractPlayed;
    TableBoardListAdapter adapterBoard;
    TeamContractPlayedAdapter adapterContract;
    private Button btnCall, btnEnd;
    private TeamMatch match;
    private Tournament tournament;
    /**
     * Kept so onDestroy can detach the same listeners that were added.
     */
    private DatabaseReference boardRef, connectedRef;
    private ValueEventListener boardListener, connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_table_main);
        //hide elevation
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        tableNum = getIntent().getStringExtra("TABLE_NUM");
        roomType = getIntent().getStringExtra("ROOM_TYPE");
        board = getIntent().getStringExtra("BOARD");
        match = (TeamMatch) getIntent().getSerializableExtra("TEAM_MATCH");
        round = getIntent().getStringExtra("ROUND");
        // For table "3", round "2" and roomType "1", the title reads TABLE 3 - ROUND 2 - CLOSED
        // ROOM.
        String room;
        if (roomType.equals("0"))
            room = "OPEN ROOM";
        else
            room = "CLOSED ROOM";
        setTitle("TABLE " + tableNum + " - " + "ROUND " + round + " - " + room);

        // setViews runs after the extras are read, because it depends on roomType and match.
        setViews();
        checkConnection();
        loadTournament();
    }

    public void setViews() {
        TextView tvHT1 = findViewById(R.id.tvHT1);
        TextView tvHT2 = findViewById(R.id.tvHT2);
        TextView tvHTPos1 = findViewById(R.id.tvHTPos1);
        TextView tvHTPos2 = findViewById(R.id.tvHTPos2);
        TextView tvVT1 = findViewById(R.id.tvVT1);
        TextView tvVT2 = findViewById(R.id.tvVT2);
        TextView tvVTPos1 = findViewById(R.id.tvVTPos1);
        TextView tvVTPos2 = findViewById(R.id.tvVTPos2);
        btnCall = findViewById(R.id.btnCallDirector);
        btnEnd = findViewById(R.id.btnEnd);

        // In the open room the home team sits North/South and the visiting team East/West. Any
        // other room swaps them.
        if (roomType.equals("0")) {
            tvHTPos1.setText("N");
            tvHTPos2.setText("S");
            tvVTPos1.setText("E");
            tvVTPos2.setText("W");
            // Objects.toString returns its second argument when the first is null, so a seat with
            // no player name shows the team name instead.
            tvHT1.setText(Objects.toString(match.getHtN(), match.getHt()));
            tvHT2.setText(Objects.toString(match.getHtS(), match.getHt()));
            tvVT1.setText(Objects.toString(match.getVtE(), match.getVt()));
            tvVT2.setText(Objects.toString(match.getVtW(), match.getVt()));
        } else {
            tvHTPos1.setText("E");
            tvHTPos2.setText("W");
            tvVTPos1.setText("N");
            tvVTPos2.setText("S");
            tvHT1.setText(Objects.toString(match.getHtE(), match.getHt()));
            tvHT2.setText(Objects.toString(match.getHtW(), match.getHt()));
            tvVT1.setText(Objects.toString(match.getVtN(), match.getVt()));
            tvVT2.setText(Objects.toString(match.getVtS(), match.getVt()));
        }

        // Only the positive button of the dialog leads to checkCurrentRound. Cancel just closes
        // the dialog.
        btnEnd.setOnClickListener(v -> new AlertDialog.Builder(TeamTableMainActivity.this)
                .setTitle("End this Table?")
                .setMessage("Your contract will be saved and cant edited")
                .setPositiveButton(R.string.end_table, (dialog, which) -> checkCurrentRound())
                .setNegativeButton(R.string.cancel, null).show());

        btnCall.setOnClickListener(v -> callDirector());
    }

    /**
     * Reads the tournament once. If it is missing, the method returns before any adapter is
     * created or any board listener is attached, so both lists stay empty.
     */
    private void loadTournament() {
        databaseReference
                .child("tournaments")
                .child(tourId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        tournament = dataSnapshot.getValue(Tournament.class);
                        if (tournament == null) {
                            return;
                        }
                        // The adapters must exist before the board listener starts, because its
                        // first callback calls notifyDataSetChanged on them.
                        setRecyclerView();
                        loadContractPlayed();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    private void setRecyclerView() {
        rvBoard = findViewById(R.id.rvBoard);
        rvBoard.setHasFixedSize(true);
        // Board numbers are shown five per row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        rvBoard.setLayoutManager(staggeredGridLayoutManager);
        adapterBoard = new TableBoardListAdapter(boardList, this);
        rvBoard.setAdapter(adapterBoard);

        rvContractPlayed = findViewById(R.id.rvContractPlayed);
        rvContractPlayed.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvContractPlayed.setLayoutManager(linearLayoutManager);
        adapterContract = new TeamContractPlayedAdapter(this, boardPlayedList);
        rvContractPlayed.setAdapter(adapterContract);
    }

    /**
     * Attaches a lasting listener on teamBoards/<matchId>. It fires once with the current data and
     * again on every change, so the lists update as scores arrive.
     */
    public void loadContractPlayed() {
        boardRef = databaseReference
                .child("teamBoards")
                .child(match.getId());
        boardListener = boardRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The lists are rebuilt from scratch each time, so a board never appears
                        // twice.
                        boardList.clear();
                        boardPlayedList.clear();
                        // For "1 - 4", split gives "1 " and " 4", and trim leaves 1 and 4. A range
                        // string without a "-" would fail on boardStr[1].
                        String[] boardStr = board.split("-");
                        int start = Integer.parseInt(boardStr[0].trim());
                        int end = Integer.parseInt(boardStr[1].trim());

                        // Each board number in the range ends up in exactly one list: played if
                        // its node holds this room's score, otherwise still to play.
                        for (int i = start; i <= end; i++) {
                            if (snapshot.child(String.valueOf(i)).exists()) {
                                TeamBoard board = snapshot.child(String.valueOf(i)).getValue(TeamBoard.class);
                                if (board == null) {
                                    boardList.add(String.valueOf(i));
                                } else if ((roomType.equals("0") && board.getScore1() != null) || (roomType.equals("1") && board.getScore2() != null)) {
                                    boardPlayedList.add(board);
                                } else {
                                    boardList.add(String.valueOf(i));
                                }
                            } else {
                                boardList.add(String.valueOf(i));
                            }
                        }
                        adapterContract.notifyDataSetChanged();
                        adapterBoard.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    /**
     * Runs a transaction on the tournament's currentRound only to compare it with the round loaded
     * earlier. The value is never changed.
     */
    public void checkCurrentRound() {
        databaseReference.child("tournaments").child(tourId).child("currentRound")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        String currentRound = mutableData.getValue(String.class);
                        // An absent node commits unchanged. The resulting snapshot does not exist,
                        // so no status is written, but the post screen still opens.
                        if (currentRound == null) {
                            return Transaction.success(mutableData);
                        }
                        // For example, if the loaded tournament says round "2" but the server now
                        // says "3", the transaction aborts and the table is not marked ended.
                        if (tournament != null && currentRound.equals(tournament.getCurrentRound())) {
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.abort();
                        }
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // The table key is the table number followed by the room type, so table 3
                        // in the open room is "30".
                        if (committed && dataSnapshot != null && dataSnapshot.exists()) {
                            databaseReference.child("table").child(tourId).child(tableNum + roomType).child("status").setValue("ended");
                        }
                        // Called on commit, abort and error alike, so ending always leaves this
                        // screen.
                        startPostActivity();
                    }
                });
    }

    public void startPostActivity() {
        // Reuses the incoming intent with all its extras and only changes the target class.
        // finish() removes this screen from the back stack.
        Intent intent = getIntent().setClass(TeamTableMainActivity.this, TeamTablePostActivity.class);
        startActivity(intent);
        finish();
    }

    private void callDirector() {
        // The timestamp uses the device's local clock and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String timeStamp = formatter.format(new Date());
        Map<String, Object> notif = new HashMap<>();
        notif.put("title", "Director Call");
        notif.put("description", "Table " + tableNum + " calling director!");
        notif.put("time", timeStamp);
        // push() creates a new unique key, so repeated calls add separate notifications and never
        // overwrite earlier ones.
        databaseReference.child("notifications").child(tourId).child("director").child("unread").push().updateChildren(notif);
        Toast.makeText(TeamTableMainActivity.this, "Director Notified", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow behaves like the back key.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void checkConnection() {
        // .info/connected is Firebase's special location that reports whether the client is
        // connected to the server. The offline notice view is shown while it is false.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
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

    @Override
    protected void onDestroy() {
        // Both listeners outlive the activity unless they are removed here. Their callbacks touch
        // views and adapters of this activity.
        if (boardRef != null && boardListener != null) {
            boardRef.removeEventListener(boardListener);
        }
        if (connectedRef != null && connectedListener != null) {
            connectedRef.removeEventListener(connectedListener);
        }
        super.onDestroy();
    }

}
