/*
 * Shows the followers of one convention, chosen by the "ID" extra. A live listener on
 * "conventions/<id>/follower" yields each user key with a role value. Each change clears the list
 * and reads every user's record once. The list is sorted and redrawn only when the number of
 * loaded users reaches the snapshot's child count, and loadGeneration discards reads from older
 * snapshots.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.ConventionFollowerAdapter;
import com.cylatra.abdur.bridgepocket.object.Follower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConventionFollowerActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private String convId;
    private RecyclerView recyclerView;
    private ConventionFollowerAdapter mAdapter;
    private List<Follower> followerList = new ArrayList<>();
    private ValueEventListener followerListener;
    /**
     * Bumped on every follower snapshot; each user read remembers the value at its start and is
     * dropped if it has changed, so a slow read never lands in a newer list.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convention_follower);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        convId = getIntent().getStringExtra("ID");
        setRecyclerView();
        loadFollower();

    }

    private void setRecyclerView() {
        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ConventionFollowerAdapter(this, followerList);
        recyclerView.setAdapter(mAdapter);
    }

    private void loadFollower() {
        databaseReference.child("conventions").child(convId).child("follower").addValueEventListener(followerListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                followerList.clear();
                loadGeneration++;
                // Redraws the emptied list at once; the new entries appear only after all user
                // reads finish.
                mAdapter.notifyDataSetChanged();

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // A role value of "admin" marks an admin; any other value counts as a plain
                    // follower.
                    boolean isAdmin = ds.getValue().toString().equals("admin");
                    loadUser(ds.getKey(), isAdmin, dataSnapshot.getChildrenCount());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads users/<key> once and adds "name (username)", with a missing field left empty, e.g.
     * "<name> ()".
     */
    public void loadUser(String key, boolean isAdmin, long totalFollower) {
        final int generation = loadGeneration;
        databaseReference.child("users").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != loadGeneration) {
                    return;
                }
                String name = (dataSnapshot.child("name").getValue() != null) ? dataSnapshot.child("name").getValue().toString() : "";
                String username = (dataSnapshot.child("username").getValue() != null) ? dataSnapshot.child("username").getValue().toString() : "";
                followerList.add(new Follower(key, name + " (" + username + ")", isAdmin));
                // Sorting and redrawing wait for the last read of this generation: with 3
                // followers, the list is notified after the third add.
                if (followerList.size() == totalFollower) {
                    // Admins come first, and each group is ordered by display name.
                    Collections.sort(followerList, new Comparator<Follower>() {
                        @Override
                        public int compare(Follower t1, Follower t2) {
                            if (t1.isAdmin()) {
                                if (t2.isAdmin()) {
                                    return t1.getName().compareTo(t2.getName()); // sort by name
                                } else {
                                    return -1;
                                }
                            } else {
                                if (t2.isAdmin()) {
                                    return 1;
                                } else {
                                    return t1.getName().compareTo(t2.getName()); // sort by name
                                }
                            }
                        }
                    });
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the same listener object stored in loadFollower, at the same path.
        databaseReference.child("conventions").child(convId).child("follower").removeEventListener(followerListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
