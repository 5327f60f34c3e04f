/*
 * Shows every table of a tournament, kept live, with the boards each table still has to play. A
 * value listener on the tournament's tables rebuilds the list on each change. For each table it
 * looks up the pair number of the US pair, then attaches a scores listener that recomputes that
 * table's remaining boards. Score listeners are tracked with their references so each rebuild and
 * onDestroy can detach them, and a pull to refresh replaces the tables listener.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.TableMonitorAdapter;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TableMonitorActivity extends AppCompatActivity {

    /**
     * movement comes from the intent and decides whether scores are read per round.
     */
    private String tourId, movement;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TableMonitorAdapter adapter;
    /**
     * Owned here and shared with the adapter, and refilled in place on each tables snapshot.
     */
    private final List<Table> tableList = new ArrayList<>();
    private DatabaseReference databaseReference;
    private ValueEventListener connectedListener, tablesListener;
    // Each score listener with the reference it was added on, so it can be removed from there.
    private final Map<ValueEventListener, DatabaseReference> scoreListenerMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_monitor);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        Intent intent = getIntent();
        tourId = intent.getStringExtra("ID");
        movement = intent.getStringExtra("MOVEMENT");

        setViews();
        // setRecyclerView must run before loadTables, whose callback notifies the adapter.
        setRecyclerView();
        checkConnection();
        loadTables();

    }

    private void setViews() {
        // Lookup the swipe container view
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(this::loadTables);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(){
        RecyclerView rv= findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new TableMonitorAdapter(this, tableList);
        rv.setAdapter(adapter);
    }



    public void loadTables(){
        // A value listener, so the list follows live table changes. A refresh replaces it.
        if (tablesListener != null) {
            // Without this, each pull to refresh would add another listener, and the list would be
            // rebuilt once per listener.
            databaseReference.child("table").child(tourId).removeEventListener(tablesListener);
        }
        tablesListener = databaseReference.child("table").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rebuilt from scratch on every change, since each snapshot holds all tables. The
                // score listeners of the old table objects go with them.
                removeScoreListeners();
                tableList.clear();
                for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                    Table table = snapshot.getValue(Table.class);
                    if(table==null) continue;
                    // The table number is the child key rather than a stored field, so it is set
                    // on the object here.
                    table.setTableNum(snapshot.getKey());
                    tableList.add(table);
                    loadUsPairId(table);
                }
                adapter.notifyDataSetChanged();
                // Stops the pull-to-refresh spinner once a snapshot from the new listener arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }
    /**
     * A one-time read that maps the table's US pair to the pair number scores are keyed by. If the
     * mapping is missing, the table gets no remaining-board list.
     */
    public void loadUsPairId(Table table){
        databaseReference.child("pairNum").child(tourId).child(table.getUS()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String pairNum = dataSnapshot.getValue(String.class);
                if (pairNum == null) return;
                loadContractPlayed(table, pairNum);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    public void loadContractPlayed(Table table, String pairNum){
        // Swiss scores are stored per round, so the table's own round picks the node.
        DatabaseReference scoresRef = databaseReference.child("scores").child(movement.contains("swiss_")?tourId+"/"+table.getRound():tourId);
        // The listener object is the map key and its reference is the value, so
        // removeScoreListeners can detach each one from the node it was added on.
        scoreListenerMap.put(scoresRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> boardRemain = new ArrayList<>();
                // A board counts as remaining while no score exists under it for this pair. For
                // example, boards "5,6,7" with 6 scored leave [5, 7].
                String[] boards = table.getBoard().split(",");
                for(String s: boards) {
                    if(!dataSnapshot.child(s).child(pairNum).exists()){
                        boardRemain.add(s);
                    }
                }
                table.setBoardRemainingList(boardRemain);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }), scoresRef);
    }

    /**
     * Clearing the map after detaching keeps it from holding listeners of discarded table objects.
     */
    private void removeScoreListeners(){
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : scoreListenerMap.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        scoreListenerMap.clear();
    }

    public void checkConnection(){
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Boolean.TRUE.equals treats a missing value as not connected.
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // All three kinds of listener are detached, so none of them fires after the activity is
        // destroyed.
        if (tablesListener != null) {
            databaseReference.child("table").child(tourId).removeEventListener(tablesListener);
        }
        removeScoreListeners();
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroy();
    }
}
