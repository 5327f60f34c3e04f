/*
 * Runs one table's screen during a round. It reads the pairs and board list from the launching
 * intent, loads the tournament once, and then keeps a live listener on the scores that splits the
 * boards into played (with their scores) and still to play. Ending the table either writes the
 * next round's table record from the movement or, on the last round or a swiss movement, marks the
 * table ended after a check on the tournament's current round. Both paths then pass the same
 * intent on to TablePostActivity. A second live listener shows an offline notice, and onDestroy
 * removes both listeners.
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
import com.cylatra.abdur.bridgepocket.adapter.ContractPlayedAdapter;
import com.cylatra.abdur.bridgepocket.adapter.TableBoardListAdapter;
import com.cylatra.abdur.bridgepocket.object.Score;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableMainActivity extends AppCompatActivity implements View.OnClickListener  {

    DatabaseReference databaseReference;
    private Tournament tournament;
    /**
     * All of these come from intent extras in onCreate. board is a comma-separated list of board
     * numbers, and usId is the key that this pair's scores are stored under. usNext and tbNext are
     * passed on to TablePostActivity and are overwritten for swiss movements.
     */
    private String tourId, tableNum, round, board, us1, us2, tb1, tb2, usId, usNum, tbId, usNext, tbNext, tbNum;

    RecyclerView rvBoard, rvContractPlayed;
    TableBoardListAdapter adapterBoard;
    ContractPlayedAdapter adapterContract;
    /**
     * Both lists are owned here and handed to the adapters. The scores listener clears and refills
     * them in place, so the adapters keep seeing the same list objects.
     */
    List<String> boardList = new ArrayList<>();// board not played
    List<Score> scoreList = new ArrayList<>();//score played
    private Button btnCall, btnEnd;
    /**
     * Kept so onDestroy can detach the live listeners from the same references they were added on.
     */
    private DatabaseReference scoresRef, connectedRef;
    private ValueEventListener scoresListener, connectedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_main);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Intent i = getIntent();
        tourId = i.getStringExtra("ID");
        tableNum = i.getStringExtra("TABLE_NUM");
        round = i.getStringExtra("ROUND");
        board = i.getStringExtra("BOARD");
        usId = i.getStringExtra("US_ID");
        usNum = i.getStringExtra("US_NUM");
        us1 = i.getStringExtra("US1");
        us2 = i.getStringExtra("US2");
        usNext = i.getStringExtra("US_NEXT");
        tbId = i.getStringExtra("TB_ID");
        tbNum = i.getStringExtra("TB_NUM");
        tb1 = i.getStringExtra("TB1");
        tb2 = i.getStringExtra("TB2");
        tbNext = i.getStringExtra("TB_NEXT");

        setTitle("TABLE "+tableNum+" - ROUND "+round);

        setViews();
        // loadTournament must come after setViews: its callback builds the recycler views and then
        // starts the scores listener, which needs the adapters to exist.
        checkConnection();
        loadTournament();

    }

    public void setViews(){
        TextView tvUsNum = findViewById(R.id.tvUsNum);
        TextView tvUs1 = findViewById(R.id.tvUs1);
        TextView tvUs2 = findViewById(R.id.tvUs2);
        TextView tvTbNum = findViewById(R.id.tvTbNum);
        TextView tvTb1 = findViewById(R.id.tvTb1);
        TextView tvTb2 = findViewById(R.id.tvTb2);
        btnCall = findViewById(R.id.btnCallDirector);
        btnEnd = findViewById(R.id.btnEnd);
        btnEnd.setOnClickListener(this);
        btnCall.setOnClickListener(this);

        tvUsNum.setText(usNum);
        tvUs1.setText(us1);
        tvUs2.setText(us2);
        tvTbNum.setText(tbNum);
        tvTb1.setText(tb1);
        tvTb2.setText(tb2);
    }

    private void loadTournament() {
        databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                tournament = dataSnapshot.getValue(Tournament.class);
                if (tournament == null) {
                    return;
                }
                // A swiss movement has no fixed next table, so the next-table texts from the
                // intent are replaced by a message that TablePostActivity shows unchanged.
                if(tournament.getMovement().contains("swiss_")){
                    usNext = "Round Finished"; tbNext = "Round Finished";
                }
                // The adapters are created before loadContractPlayed, whose callback calls
                // notifyDataSetChanged on them.
                setRecyclerView();
                loadContractPlayed();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setRecyclerView(){
        rvBoard= findViewById(R.id.rvBoard);

        rvBoard.setHasFixedSize(true);
        // Five columns for the board numbers still to play.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(5,StaggeredGridLayoutManager.VERTICAL);
        rvBoard.setLayoutManager(staggeredGridLayoutManager);
        adapterBoard = new TableBoardListAdapter(boardList,this);
        rvBoard.setAdapter(adapterBoard);

        rvContractPlayed= findViewById(R.id.rvContractPlayed);

        rvContractPlayed.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvContractPlayed.setLayoutManager(linearLayoutManager);
        adapterContract = new ContractPlayedAdapter(scoreList,this);
        rvContractPlayed.setAdapter(adapterContract);
    }

    public void loadContractPlayed() {
        // Swiss scores are kept per round under tourId/round. Other movements keep all rounds
        // under tourId, so the board number alone identifies the entry.
        scoresRef = databaseReference.child("scores").child(tournament.getMovement().contains("swiss_")?tourId+"/"+round:tourId);
        scoresListener = scoresRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boardList.clear();
                scoreList.clear();

                // Each board of this table goes into exactly one list: scoreList if this pair has
                // a score under that board, else boardList. For board "1,2,3" with only board 2
                // scored, scoreList gets board 2's score and boardList holds 1 and 3.
                String[] boardNumber = board.split(",");
                for (String s: boardNumber) {
                    if(dataSnapshot.child(s).child(usId).exists()) {
                        Score score = dataSnapshot.child(s).child(usId).getValue(Score.class);
                        scoreList.add(score);

                    } else {
                        boardList.add(s);
                    }
                }
                adapterContract.notifyDataSetChanged();
                adapterBoard.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void endTable(){
        // The confirm dialog can be used before the tournament has loaded, and ending then does
        // nothing.
        if (tournament == null) return;
        // On the last round or in swiss there is no next table from the movement, so the table is
        // only marked ended. Otherwise the next round's assignment is written.
        if(round.equals(tournament.getMaxRound()) || tournament.getMovement().contains("swiss_") ){
            checkCurrentRound();
        } else {
            updateTable();
        }
    }


    private void updateTable() {
        // Reads this table's entry for round+1 in the movement, which gives the pairs, the board
        // set and the next tables for that round.
        databaseReference.child("movements").child(tournament.getMovement()).child(String.valueOf(Integer.parseInt(round)+1)).child(tableNum).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Table t = dataSnapshot.getValue(Table.class);
                String boards = "";
                // For set s, p boards per set and lowest board L, the range is s*p - p + L through
                // s*p + L - 1. With s=2, p=3, L=1 this gives 4 through 6: the loop builds "4,5,"
                // and then u is appended, making "4,5,6". With p=1 the loop adds nothing and the
                // list is a single board.
                long i = ((Integer.parseInt(t.getSet()) * Integer.parseInt(tournament.getBoardPer()))) - Integer.parseInt(tournament.getBoardPer()) + tournament.getLowestBoard();
                long u = ((Integer.parseInt(t.getSet()) * Integer.parseInt(tournament.getBoardPer()))) + tournament.getLowestBoard() - 1;
                for (long o = i; o < u; o++) {
                    boards = boards + "" + o + ",";
                }
                boards = boards + u;

                Map m = new HashMap();
                m.put("US", t.getUS());
                m.put("TB", t.getTB());
                m.put("round", String.valueOf(Integer.parseInt(round)+1));
                m.put("board", boards);
                m.put("status", "running");
                // updateChildren only touches the keys in the map. So when the next round has no
                // next tables, the old nextUS and nextTB are deleted explicitly rather than left
                // over from this round.
                if(t.getNextUS()!=null) {
                    m.put("nextUS", t.getNextUS());
                    m.put("nextTB", t.getNextTB());
                } else {
                    databaseReference.child("table").child(tourId).child(tableNum).child("nextUS").removeValue();
                    databaseReference.child("table").child(tourId).child(tableNum).child("nextTB").removeValue();
                }

                databaseReference.child("table").child(tourId).child(tableNum).updateChildren(m);
                // The screen moves on without waiting for the write to finish.
                startPostActivity();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void checkCurrentRound() {
        DatabaseReference r = databaseReference.child("tournaments").child(tourId).child("currentRound");
        r.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                String currentRound = mutableData.getValue(String.class);
                // Succeeds only while the stored currentRound still equals the round read when
                // this screen loaded. A changed round aborts, and then the status is not set. A
                // missing local value is passed on so the server value decides.
                if(currentRound!=null && !currentRound.equals(tournament.getCurrentRound())) {
                    return Transaction.abort();
                }else {
                    return Transaction.success(mutableData);
                }
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // The status is written only after a committed transaction with an existing
                // currentRound. The post screen opens in every case, including an abort or an
                // error.
                if (committed && dataSnapshot != null && dataSnapshot.exists()) {
                    //table status to ended
                    databaseReference.child("table").child(tourId).child(tableNum).child("status").setValue("ended");
                }
                startPostActivity();
            }
        });
    }

    public void startPostActivity(){
        // Reuses the incoming intent with only its target class changed, so every extra (ID,
        // TABLE_NUM, ROUND and the rest) reaches TablePostActivity and only the next-table texts
        // are replaced. finish() keeps this screen out of the back stack.
        Intent i = getIntent().setClass(this, TablePostActivity.class);
        i.putExtra("US_NEXT", usNext);
        i.putExtra("TB_NEXT", tbNext);
        startActivity(i);
        finish();
    }

    private void callDirector() {
        // The time is formatted to the minute with the device's clock and locale.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        Map m = new HashMap();
        m.put("title", "Director Call");
        m.put("description", "Table " + tableNum + " calling director!");
        m.put("time", time);

        // push() creates a new unique child on each call, so repeated presses add separate
        // notifications instead of overwriting one.
        databaseReference.child("notifications").child(tourId).child("director").child("unread")
                .push().updateChildren(m);

        // The toast shows straight away, not when the write is confirmed.
        Toast.makeText(this, "Director Notified", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        if(v == btnEnd){
            // Ending cannot be undone from this screen, so it goes through a confirmation first.
            new AlertDialog.Builder(this)
                    .setTitle("End this Table?")
                    .setMessage("Your contract will be saved and cant edited")
                    .setPositiveButton(R.string.end_table, (dialogInterface, i) -> endTable())
                    .setNegativeButton(R.string.cancel, null).show();
        } else if(v == btnCall) {
            callDirector();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void checkConnection(){
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The .info/connected path reports this client's link to the database, and the
                // notice view is shown while that link is down.
                boolean connected = snapshot.getValue(Boolean.class);
                View vTv = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    vTv.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    vTv.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");;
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
        // Removing the listeners stops callbacks from touching views or lists after the activity
        // is gone. The null checks cover a tournament that never loaded, where no scores listener
        // was added.
        if (scoresRef != null && scoresListener != null) {
            scoresRef.removeEventListener(scoresListener);
        }
        if (connectedRef != null && connectedListener != null) {
            connectedRef.removeEventListener(connectedListener);
        }
        super.onDestroy();
    }

}
