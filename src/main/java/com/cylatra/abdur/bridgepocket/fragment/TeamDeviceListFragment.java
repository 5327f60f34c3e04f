/*
 * Lists one slot per table for a tournament and a room type, showing which device is linked to
 * each table. loadTeams reads the team count once and creates one placeholder Device per table,
 * then attaches a live listener on each table's node. When a table names a device id, a one-time
 * read of device/<id> fills in that device's name. Table listeners sit in a map keyed by table
 * group, so each table has at most one, and they are detached in onPause. loadTeams runs again on
 * every resume and on pull-to-refresh, while the offline notice follows ".info/connected" until
 * onDestroyView.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.cylatra.abdur.bridgepocket.adapter.TeamDeviceListAdapter;
import com.cylatra.abdur.bridgepocket.object.Device;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamDeviceListFragment extends Fragment {
    private DatabaseReference databaseReference;
    private TeamDeviceListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final List<Device> deviceList = new ArrayList<>();
    /**
     * Maps each table group string, such as "21", to the listener currently attached to that
     * table, so it can be replaced or removed later.
     */
    private Map<String, ValueEventListener> tableListenerMap = new HashMap<>();
    private ValueEventListener connectedListener;
    private String tourId;
    private int roomType;
    private static final String KEY_ROOM = "roomType";

    public TeamDeviceListFragment() { }

    /**
     * Stores roomType in the arguments bundle, where onCreateView reads it back. Fragment
     * arguments are restored when the system recreates the fragment.
     */
    public static TeamDeviceListFragment newInstance(int roomType) {
        TeamDeviceListFragment fragment = new TeamDeviceListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ROOM, roomType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getActivity().getIntent().getStringExtra("ID");
        // Read before setRecyclerView, which passes roomType to the adapter.
        roomType = getArguments().getInt(KEY_ROOM);

        setViews(view);
        setRecyclerView(view);
        checkConnection(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list and re-attaches the table listeners that onPause removed.
        loadTeams();
    }

    private void setViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this::loadTeams);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TeamDeviceListAdapter(getContext(), deviceList, tourId, roomType);
        recyclerView.setAdapter(adapter);
    }

    public void loadTeams(){
        databaseReference.child("teams").child(tourId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                long numTeams = dataSnapshot.getChildrenCount();
                                deviceList.clear();

                                // Makes one table per two teams, rounded up through integer
                                // division: 5 teams give (1+5)/2 = 3 tables, 4 teams give 5/2 = 2,
                                // and 0 teams give none.
                                for (int i = 1; i <= (1 + numTeams)/2; i++) {
                                    // The table's key is the table number followed by the room
                                    // type, so table 2 in room 1 is read from table/<tourId>/21.
                                    String tableGroup = String.valueOf(i) + roomType;
                                    // Placeholder slot, shown until the table's listener reports a
                                    // device.
                                    Device device = new Device("No Device Connected",
                                            "Scan Device QR Code", tourId, String.valueOf(i));
                                    deviceList.add(device);
                                    // The listener callbacks change this same Device object, so
                                    // updates land on the right row even after the list is sorted
                                    // below.
                                    loadTableDevices(tableGroup, device);
                                }
                                // The sort uses Device's own comparison.
                                Collections.sort(deviceList);
                                adapter.notifyDataSetChanged();
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w("TAG", "Loading teams failed: " + databaseError.getMessage());
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
    }

    public void loadTableDevices(String tableGroup, Device device) {
        ValueEventListener tableListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Table table = dataSnapshot.getValue(Table.class);
                if (table != null && table.getDeviceId() != null) {
                    String deviceId = table.getDeviceId();
                    // The slot takes the device id right away. Its name changes only when
                    // loadDevice's read returns.
                    device.setId(deviceId);
                    loadDevice(device);
                } else {
                    // With no table node or no linked device, the slot is reset to the
                    // placeholders, so unlinking a device shows up live.
                    device.setId("No Device Connected");
                    device.setDeviceName("Scan Device QR Code");
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) { }
        };

        DatabaseReference tableRef = databaseReference.child("table").child(tourId).child(tableGroup);
        // Replacing any earlier listener keeps one listener per table even when loadTeams runs
        // repeatedly.
        ValueEventListener previous = tableListenerMap.get(tableGroup);
        if (previous != null) {
            tableRef.removeEventListener(previous);
        }
        tableRef.addValueEventListener(tableListener);

        tableListenerMap.put(tableGroup, tableListener);
    }

    public void loadDevice(Device device) {
        databaseReference.child("device").child(device.getId())
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Device d = dataSnapshot.getValue(Device.class);
                                // If the device node is missing, the slot keeps the new id and its
                                // previous name.
                                if (d == null) return;

                                device.setDeviceName(d.getDeviceName());
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {}
                        });
    }

    public void checkConnection(View view) {
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        boolean connected = snapshot.getValue(Boolean.class);
                        View tvChecking = view.findViewById(R.id.tvCheckUpdate);
                        if (connected) {
                            tvChecking.setVisibility(View.GONE);
                            Log.d("TAG", "connected");
                        } else {
                            tvChecking.setVisibility(View.VISIBLE);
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
    public void onPause() {
        // Detaches every table listener. The map keeps its entries, and loadTableDevices looks
        // them up again on the next load.
        for (String key: tableListenerMap.keySet()) {
            ValueEventListener listener = tableListenerMap.get(key);
            if (listener != null) {
                databaseReference.child("table").child(tourId).child(key)
                        .removeEventListener(listener);
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The connection listener lasts for the view's whole lifetime, unlike the table listeners,
        // which follow resume and pause.
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
