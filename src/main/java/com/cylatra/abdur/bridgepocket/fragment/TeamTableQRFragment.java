/*
 * Lists one row per table for a tournament and room type, deriving the table count from the number
 * of teams. onCreateView reads the tournament id from the host activity's intent and the room type
 * from the arguments, then builds the list and adapter and starts a connection watcher. onResume
 * and swipe-to-refresh both call loadTeams, which rebuilds the shared tableList from a one-shot
 * read and then attaches a live listener per table through loadTable. Per-table listeners are kept
 * in tableListenerMap, keyed by room id, so onPause can detach them, while the connection listener
 * lives until onDestroyView.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.TeamTableQRAdapter;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamTableQRFragment extends Fragment {

    private static final String TAG = "TAG";

    private DatabaseReference databaseReference;

    /**
     * Argument key under which newInstance stores the room type and onCreateView reads it back.
     */
    private static final String KEY_ROOM = "roomType";

    private TeamTableQRAdapter adapter;
    /**
     * The adapter holds this same list, so loadTeams clears and refills it in place rather than
     * replacing it; a new list would not reach the adapter.
     */
    private List<Table> tableList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    private String tourId;
    private int roomType;

    /**
     * Keyed by room id, so a reload swaps out the old listener for a table instead of stacking a
     * second one, and onPause can find every listener to remove.
     */
    private Map<String, ValueEventListener> tableListenerMap = new HashMap<>();
    private ValueEventListener connectedListener;

    public static TeamTableQRFragment newInstance(int roomType){

        TeamTableQRFragment fragment = new TeamTableQRFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ROOM, roomType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_table_qr, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        // The tournament id comes from the hosting activity's intent extra "ID", not from the
        // fragment arguments.
        tourId = getActivity().getIntent().getStringExtra("ID");
        roomType = getArguments().getInt(KEY_ROOM);

        // tourId and roomType must already be set here, because setRecyclerView passes them to the
        // adapter.
        setViews(view);
        setRecyclerView(view);
        checkConnection(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, which reattaches the table listeners that onPause removed.
        loadTeams();
    }

    private void setViews(View view){

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this::loadTeams);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view){

        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TeamTableQRAdapter(getContext(), tableList, tourId, roomType);
        recyclerView.setAdapter(adapter);
    }

    public void loadTeams(){

        // One-shot read of all teams under this tournament; only their count is used.
        DatabaseReference ref = databaseReference.child("teams").child(tourId);

        ref.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Two teams share one table
                        long teamCount = dataSnapshot.getChildrenCount();
                        tableList.clear();

                        // (teamCount+1)/2 rounds up: 5 teams give tables 1 to 3, 4 teams give 1 to
                        // 2, and 0 teams leave the list empty.
                        for(int i=1; i <= ((teamCount+1)/2); i++){

                            // Concatenates the table number and room type as text, so table 3 in
                            // room type 1 gets room id "31".
                            String roomId = String.valueOf(i) + roomType;
                            Table t = new Table();
                            t.setTableNum(String.valueOf(i));
                            tableList.add(t);
                            // The row initially shows only its number; loadTable fills this same
                            // Table object in place when its data arrives.
                            loadTable(roomId, t);
                        }

                        // Orders by the parsed table number, treating any null number as equal;
                        // equal numbers return 1 rather than 0.
                        Collections.sort(tableList, (t1, t2) -> {
                            if(t1.getTableNum() == null || t2.getTableNum() == null)
                                return 0;
                            if(Integer.parseInt(t1.getTableNum()) < Integer.parseInt(t2.getTableNum()))
                                return -1;
                            else
                                return 1;
                        });
                        adapter.notifyDataSetChanged();

                        // Both this branch and onCancelled stop the refresh spinner, so a failed
                        // read does not leave it spinning.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                        swipeRefreshLayout.setRefreshing(false);
                        Log.w(TAG, "Loading teams was cancelled", databaseError.toException());
                    }
                });
    }

    /**
     * Attaches a persistent listener on table/tourId/tableId that copies the QR, device id and
     * status into the given Table, then retires any listener previously stored for that id.
     */
    public void loadTable(String tableId, Table table) {

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Table t = dataSnapshot.getValue(Table.class);

                // A missing table node leaves the row with only its number.
                if (t == null) {
                    return;
                }

                table.setTableQR(t.getTableQR());
                table.setDeviceId(t.getDeviceId());
                table.setStatus(t.getStatus());
                // Every update to any single table refreshes the whole list.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        databaseReference.child("table")
                .child(tourId)
                .child(tableId)
                .addValueEventListener(eventListener);

        // The new listener is attached before the old one is removed, so the map ends up holding
        // only the latest one.
        ValueEventListener previous = tableListenerMap.get(tableId);
        if (previous != null) {
            databaseReference.child("table")
                    .child(tourId)
                    .child(tableId)
                    .removeEventListener(previous);
        }

        tableListenerMap.put(tableId, eventListener);
    }

    public void checkConnection(View view){

        // .info/connected is the Firebase path that reports this client's connection state as a
        // boolean.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // addValueEventListener returns the listener it was given, which is stored so
        // onDestroyView can detach it.
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                boolean connected = snapshot.getValue(Boolean.class);

                // Looks up the offline banner in the view captured when the fragment was created.
                View tvCheckUpdate = view.findViewById(R.id.tvCheckUpdate);

                if (connected) {

                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d(TAG, "connected");

                } else {

                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d(TAG, "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

                Log.w(TAG, "Listener was cancelled");
            }
        });
    }

    @Override
    public void onPause() {

        // Listeners are detached, but their entries stay in the map until loadTable replaces them.
        for(String tableId : tableListenerMap.keySet()){

            ValueEventListener listener = tableListenerMap.get(tableId);

            if(listener != null){

                databaseReference.child("table")
                        .child(tourId)
                        .child(tableId)
                        .removeEventListener(listener);
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unlike the table listeners, the connection listener stays attached across pause and
        // resume and is only removed with the view.
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
