/*
 * Lists the saved movements for one pair count, read from Firebase. A value listener on
 * "movechoose/<pairCount>" walks a two-level tree and turns each inner key into a Movement whose
 * id and name are that key. It then reads "movements/<id>" once for each entry to fill in pairs,
 * round and sets, notifying the adapter as each read returns. The listener is attached in onResume
 * and by pull to refresh, and detached before re-adding and in onPause.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.cylatra.abdur.bridgepocket.adapter.MovementListAdapter;
import com.cylatra.abdur.bridgepocket.object.Movement;

import java.util.ArrayList;
import java.util.List;

public class MovementListFragment extends Fragment {

    /**
     * Argument key that carries the pair count, which is the child of "movechoose" to read.
     */
    private static final String KEY_PAGER = "pager";
    private SwipeRefreshLayout swipeContainer;
    private DatabaseReference databaseReference;
    /**
     * Kept so the same listener object can be removed before a reload and in onPause.
     */
    private ValueEventListener movementListener;
    private String pairCount;
    /**
     * Cleared and refilled in place, never replaced, because this same instance is given to the
     * adapter.
     */
    private final List<Movement> movementList = new ArrayList<>();
    private MovementListAdapter adapter;

    public static MovementListFragment newInstance(String pair) {
        MovementListFragment f = new MovementListFragment();
        Bundle b = new Bundle();
        b.putString(KEY_PAGER, pair);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_movement_list, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        Bundle bundle;

        // Without an activity or arguments the bare layout is returned and no views, adapter or
        // pair count are set up.
        if (getActivity() == null) {
            return rootView;
        }

        bundle = getArguments();
        if (bundle == null) {
            return rootView;
        }

        pairCount = bundle.getString(KEY_PAGER);

        setViews(rootView);
        setRecyclerView(rootView);

        return rootView;
    }

    /**
     * Shows the refresh spinner and attaches the listener each time the page becomes visible.
     * onPause detaches it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipeContainer.setRefreshing(true);
        loadMovementList();
    }

    private void setViews(View root) {
        swipeContainer = root.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this::loadMovementList);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View root) {
        RecyclerView rv = root.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        adapter = new MovementListAdapter(getContext(), movementList);
        rv.setAdapter(adapter);
    }

    /**
     * Removes any earlier listener first. Otherwise each pull to refresh would add another
     * listener on the same path, and each one would clear and refill the list.
     */
    private void loadMovementList() {
        if (movementListener != null) {
            databaseReference.child("movechoose").child(pairCount).removeEventListener(movementListener);
        }
        movementListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A value listener gets the whole subtree on every change, so the list is rebuilt
                // from scratch each time.
                movementList.clear();

                // The outer children's keys are not used. Only the keys one level down become
                // movements.
                for (DataSnapshot ds : snapshot.getChildren()) {

                    for (DataSnapshot ds2 : ds.getChildren()) {
                        String key = ds2.getKey();
                        Movement m = new Movement();
                        m.setId(key);
                        m.setName(key);

                        // The read is asynchronous, so the entry is added right away with only its
                        // id and name. Its numbers appear when that read returns.
                        loadMovement(m);

                        movementList.add(m);
                    }
                }
                // Stops the spinner once the list is built, which may be before the detail reads
                // finish.
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                swipeContainer.setRefreshing(false);
                Toast.makeText(getContext(), "Load Movement Failed", Toast.LENGTH_SHORT).show();
            }
        };

        databaseReference.child("movechoose").child(pairCount).addValueEventListener(movementListener);
    }

    /**
     * A single read of "movements/<id>". If nothing is stored there, the entry keeps only its id
     * and name. Otherwise pairs, round and sets are copied into the object already in
     * movementList, so the shown entry updates without being replaced.
     */
    private void loadMovement(Movement m) {
        databaseReference.child("movements").child(m.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.getValue() == null) {
                    return;
                }

                Movement movement = snapshot.getValue(Movement.class);
                m.setPairs(movement.getPairs());
                m.setRound(movement.getRound());
                m.setSets(movement.getSets());

                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Detaches the list listener from the same path it was added on. Detail reads are one-shot and
     * need no removal.
     */
    @Override
    public void onPause() {
        if (movementListener != null) {
            databaseReference.child("movechoose").child(pairCount).removeEventListener(movementListener);
        }
        super.onPause();
    }
}
