/*
 * Shows a live list of one tournament's tables, read from table/<tourId> using the host activity's
 * "ID" extra, and shows a notice while the client is offline. onCreateView wires the swipe layout
 * and the adapter before the first load, since the load callback uses both. Pulling to refresh
 * re-runs loadTables, which swaps the old database listener for a new one. Both the table listener
 * and the connection listener are detached in onDestroyView.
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
import com.cylatra.abdur.bridgepocket.adapter.TableQRAdapter;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.List;

public class TableQRFragment extends Fragment {
    private DatabaseReference databaseReference;
    private TableQRAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Table> tableList = new ArrayList<>();
    private String tourId;
    private DatabaseReference tablesRef;
    private ValueEventListener tablesListener;
    private ValueEventListener connectedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_qr, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Read before setRecyclerView, because the adapter is built with it.
        tourId = getActivity().getIntent().getStringExtra("ID");

        setViews(view);
        setRecyclerView(view);
        checkConnection(view);
        loadTables();
        return view;
    }

    private void setViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh re-attaches the table listener. The spinner stops when the next data
        // callback arrives.
        swipeRefreshLayout.setOnRefreshListener(this::loadTables);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TableQRAdapter(tableList, tourId, getContext());
        recyclerView.setAdapter(adapter);
    }

    public void loadTables(){
        // Detaching first keeps a single listener on the tables node, so repeated refreshes don't
        // stack callbacks that would each rebuild the list.
        if (tablesRef != null && tablesListener != null) tablesRef.removeEventListener(tablesListener);
        tablesRef = databaseReference.child("table").child(tourId);
        tablesListener = tablesRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The listener delivers the whole node each time, so the list is rebuilt.
                        tableList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Table table = snapshot.getValue(Table.class);
                            // Children that don't map to a Table are left out.
                            if (table == null) continue;
                            // The table number is the child key, not part of the stored value, so
                            // it is copied onto the object. For example, a child keyed "12"
                            // becomes table "12".
                            table.setTableNum(snapshot.getKey());
                            tableList.add(table);
                        }
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });
    }

    public void checkConnection(View view) {
        // ".info/connected" is the Realtime Database's built-in flag for whether this client is
        // connected, and it fires on every change.
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        boolean connected = snapshot.getValue(Boolean.class);
                        // Uses the view passed in from onCreateView, captured by this listener, to
                        // toggle the offline notice on later callbacks.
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
    public void onDestroyView() {
        // Detaching both listeners keeps their callbacks from touching views after they are
        // destroyed.
        if (tablesListener != null) tablesRef.removeEventListener(tablesListener);
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
