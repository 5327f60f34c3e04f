/*
 * Builds one placeholder Device per table from the number of pairs, then fills each one from two
 * further reads. A live listener on table/<tour>/<n> gives the device id bound to that table, and
 * a one-shot read of device/<id> gives its name. The placeholders are changed in place and the
 * adapter is notified after each change. Table listeners are kept by table number, so a reload
 * replaces them rather than stacking them, and onPause can remove them. A separate listener on
 * .info/connected shows or hides an offline notice for as long as the view lives.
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
import com.cylatra.abdur.bridgepocket.adapter.DeviceListAdapter;
import com.cylatra.abdur.bridgepocket.object.Device;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one row per table of the pair tournament in the activity's "ID" extra, with the device
 * bound to that table. Rows update while the fragment is resumed.
 */
public class DeviceListFragment extends Fragment {
    private DatabaseReference databaseReference;
    private DeviceListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Final and shared with the adapter, so it is cleared and refilled in place.
     */
    private final List<Device> deviceList = new ArrayList<>();
    /**
     * At most one listener per table number; loadTableDevices removes the old one before adding
     * its replacement.
     */
    private Map<String, ValueEventListener> tableListenerMap = new HashMap<>();
    /**
     * Set once per view in checkConnection and removed in onDestroyView.
     */
    private ValueEventListener connectedListener;
    private String tourId;

    public DeviceListFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getActivity().getIntent().getStringExtra("ID");

        setViews(view);
        setRecyclerView(view);
        // The connection listener is tied to the view's lifetime, not to resume and pause.
        checkConnection(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the rows and attaches again the table listeners that onPause
        // removed.
        loadPairs();
    }

    private void setViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh runs the same rebuild as onResume.
        swipeRefreshLayout.setOnRefreshListener(this::loadPairs);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DeviceListAdapter(deviceList, tourId, getContext());
        recyclerView.setAdapter(adapter);
    }

    public void loadPairs(){
        databaseReference.child("pairs").child(tourId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The table count comes from the number of children under
                                // pairs/<tour>; with no pairs the loop below runs zero times and
                                // the list ends up empty.
                                long numPairs = dataSnapshot.getChildrenCount();
                                // The old Device objects are dropped; their table listeners are
                                // replaced as loadTableDevices runs for the same table numbers.
                                deviceList.clear();

                                // Two pairs sit at a table, and an odd pair sits at a bye table:
                                // 5 pairs give (1+5)/2 = 3 tables.
                                for (int i = 1; i <= (1 + numPairs)/2; i++) {
                                    String tableNum = String.valueOf(i);
                                    // Starts with the same texts the table listener writes back
                                    // when no device is bound.
                                    Device device = new Device("No Device Connected",
                                            "Scan Device QR Code", tourId, tableNum);
                                    deviceList.add(device);
                                    // The listener is attached right away; its first callback can
                                    // come after the sort and notify below, and then it notifies
                                    // on its own.
                                    loadTableDevices(tableNum, device);
                                }
                                // Sorted by Device's natural order before the first draw.
                                Collections.sort(deviceList);
                                adapter.notifyDataSetChanged();
                                // Stops the pull-to-refresh spinner after the rows are rebuilt.
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w("TAG", "Loading pairs failed: " + databaseError.getMessage());
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
    }

    public void loadTableDevices(String tableNum, Device device) {
        ValueEventListener tableListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing table, or one with no deviceId, resets the row to the placeholder, so
                // a device unbound later makes its row revert.
                Table table = dataSnapshot.getValue(Table.class);
                if (table != null && table.getDeviceId() != null) {
                    device.setId(table.getDeviceId());
                    // The name is fetched separately each time the bound id arrives.
                    loadDevice(device);
                } else {
                    device.setId("No Device Connected");
                    device.setDeviceName("Scan Device QR Code");
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) { }
        };

        // onPause builds this same path to remove the listener.
        DatabaseReference tableRef = databaseReference.child("table").child(tourId).child(tableNum);
        // Without this, each reload would stack another listener on the table, and every change
        // would be handled more than once.
        ValueEventListener previous = tableListenerMap.get(tableNum);
        if (previous != null) {
            tableRef.removeEventListener(previous);
        }
        tableRef.addValueEventListener(tableListener);
        tableListenerMap.put(tableNum, tableListener);
    }

    /**
     * A one-shot read of the device's record; only its name is copied into the row.
     */
    public void loadDevice(Device device) {
        databaseReference.child("device").child(device.getId())
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Device d = dataSnapshot.getValue(Device.class);
                                // If device/<id> has no data, the row keeps the new id and its
                                // previous name text.
                                if (d == null) return;

                                device.setDeviceName(d.getDeviceName());
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {}
                        });
    }

    public void checkConnection(View view) {
        // .info/connected is Firebase's built-in location that reports whether this client is
        // connected to the database.
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        boolean connected = snapshot.getValue(Boolean.class);
                        // Uses the view passed in from onCreateView, which the listener keeps
                        // until onDestroyView removes it.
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
        // Each stored listener is removed from the path it was added to. The map entries stay, and
        // the next load replaces them.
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
        // Removed only when the view goes, because the listener uses that view.
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
