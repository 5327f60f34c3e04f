/*
 * Lists the users found under <node>/<ID>, where getNode names the node and a subclass may
 * override it. A value listener on that node clears the list on every change and bumps
 * loadGeneration. It then starts a one-time fetch of users/<key> for each child key. Each fetch
 * appends its user on arrival, unless a newer snapshot has arrived since it started. Rows
 * therefore appear in arrival order, not key order.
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
import com.cylatra.abdur.bridgepocket.adapter.UserListAdapter;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users under followers/<ID>. A tap opens their profile.
 */
public class FollowersActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private final List<User> userList = new ArrayList<>();
    private UserListAdapter adapter;
    private DatabaseReference followersRef;
    private ValueEventListener followersListener;
    /**
     * This generation number increases with each snapshot of the node. Fetches started under an
     * older snapshot compare against it and are discarded.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getNode also picks the title, so an override changes both the node and the title.
        setTitle(getNode().equals("followers") ? "Followers" : "Following");

        databaseReference = FirebaseDatabase.getInstance().getReference();

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserListAdapter(this, userList);
        recyclerView.setAdapter(adapter);

        loadUsers(getIntent().getStringExtra("ID"));
    }

    /** The node whose children are listed: followers/<ID>. */
    protected String getNode() {
        return "followers";
    }

    private void loadUsers(String id) {
        // ID is the user whose followers, or whose following, are listed.
        followersRef = databaseReference.child(getNode()).child(id);
        followersListener = followersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userList.clear();
                // The increment happens before new fetches start. For example, if snapshot 1
                // starts fetches with generation 1 and snapshot 2 then arrives, the generation
                // becomes 2. A late reply from generation 1 is then dropped instead of duplicating
                // a row.
                loadGeneration++;
                // Notifying right away shows the emptied list while the user records are still
                // loading.
                adapter.notifyDataSetChanged();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Only the child key, a user id, is used; the child's value is ignored.
                    loadUser(snapshot.getKey());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    private void loadUser(String userId) {
        // The generation in force when this fetch starts is captured for the check in the
        // callback.
        final int generation = loadGeneration;
        databaseReference.child("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // A missing users/<id> node yields null and is skipped, so that id gets no row.
                if (user != null && generation == loadGeneration) {
                    userList.add(user);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the node listener stops further rebuilds. One-time user fetches already in
        // flight may still call back.
        if (followersRef != null && followersListener != null) {
            followersRef.removeEventListener(followersListener);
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
