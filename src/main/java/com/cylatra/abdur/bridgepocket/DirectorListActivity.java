/*
 * Shows the directors of one tournament as a live list. onCreate builds the list view and its
 * adapter, then attaches a value listener to tournaments/<ID>/directors. Each time that node
 * changes, the listener rebuilds directorList from the node's children and tells the adapter to
 * redraw. The listener is kept in a field so onDestroy can detach it; otherwise it would keep
 * firing after the screen is gone.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.DirectorAdapter;
import com.cylatra.abdur.bridgepocket.object.Follower;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lists the directors under "tournaments/<ID>/directors", user id to name. DirectorAdapter reads
 * IS_ADMIN and ID from this screen's intent to offer removal.
 */
public class DirectorListActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private DirectorAdapter mAdapter;
    /**
     * This list is refilled in place, never reassigned, because it is the list that was handed to
     * the adapter in onCreate.
     */
    private List<Follower> directorList = new ArrayList<>();
    private DatabaseReference directorsRef;
    /**
     * Kept so that onDestroy can remove this exact listener from directorsRef.
     */
    private ValueEventListener directorsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_director_list);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DirectorAdapter(this, directorList);
        recyclerView.setAdapter(mAdapter);

        // The ID extra picks the tournament whose directors node is watched.
        String tourId = getIntent().getStringExtra("ID");
        directorsRef = databaseReference.child("tournaments").child(tourId).child("directors");
        directorsListener = directorsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole directors node, so clearing first makes the list
                // match it exactly. For example, a director removed in the database disappears
                // from the list.
                directorList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // String.valueOf turns any stored value into text, and a null value into
                    // "null". For example, the child uid1 -> "Ann" becomes Follower("uid1", "Ann",
                    // true).
                    directorList.add(new Follower(ds.getKey(), String.valueOf(ds.getValue()), true));
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both fields are set together in onCreate. The check keeps onDestroy from failing if
        // onCreate stopped before registering the listener.
        if (directorsRef != null && directorsListener != null) {
            directorsRef.removeEventListener(directorsListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
