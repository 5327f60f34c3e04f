/*
 * Shows a tournament director's notifications for the tour whose key arrives in the "ID" extra,
 * with already-read entries first and live unread entries after them, and moves the shown unread
 * ones to the "read" branch when the user leaves. onCreate builds the list, starts a connection
 * watcher that toggles an offline banner, and reads the "read" branch once. Only after that read
 * returns is the live "unread" listener attached, so every unread refresh can rebuild the list as
 * readList followed by the unread entries. keyList keeps the unread keys in that same order, which
 * onBackPressed relies on, and onDestroy detaches both live listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.NotificationListAdapter;
import com.cylatra.abdur.bridgepocket.object.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationDirectorActivity extends AppCompatActivity {

    /**
     * Backing list of the adapter, rebuilt on every unread change as all of readList followed by
     * the unread entries in the order the snapshot returns them.
     */
    List<Notification> notificationList = new ArrayList<>();
    /**
     * Filled once from the "read" branch; its size is the index in notificationList where the
     * unread entries begin.
     */
    List<Notification> readList = new ArrayList<>();
    /**
     * Keys of the unread entries, parallel to notificationList from index readList.size(); with 3
     * read entries and keys [a, b], a's object sits at index 3 and b's at index 4.
     */
    private List<String> keyList = new ArrayList<>();
    RecyclerView recyclerView;
    private String tourId;
    NotificationListAdapter listAdapter;

    private DatabaseReference mDatabaseReference;
    private ValueEventListener connectedListener, unreadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_director);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");

        setRecyclerView();
        checkConnection();
        loadReadNotification();
    }

    private void setRecyclerView() {
        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout with stack-from-end puts the last list entry at the top, so unread
        // entries, appended after the read ones, show first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds this same list object, which the listeners clear and refill in place
        // before calling notifyDataSetChanged.
        listAdapter = new NotificationListAdapter(notificationList, this);

        recyclerView.setAdapter(listAdapter);
    }

    public void checkConnection() {
        // ".info/connected" is the Realtime Database client's own boolean connection flag, not
        // data stored by the app.
        final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View tvCheckUpdate = findViewById(R.id.tvCheckUpdate);

                // The "check update" banner is shown only while the client is offline.
                if (connected) {
                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    private void loadUnreadNotification() {
        // Kept so onDestroy can remove it from the same path; it stays null if the read load never
        // succeeds.
        unreadListener = mDatabaseReference.child("notifications").child(tourId).child("director").child("unread")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        notificationList.clear();
                        keyList.clear();
                        // Read entries are re-added first on each refresh so they keep indexes 0
                        // to readList.size() - 1.
                        notificationList.addAll(readList);
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Notification notification =  snapshot.getValue(Notification.class);
                            if (notification != null) {
                                notification.setId(snapshot.getKey());
                                notificationList.add(notification);
                                keyList.add(snapshot.getKey());
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void loadReadNotification() {
        // One-time read whose callback starts loadUnreadNotification, so the unread listener
        // always sees a filled readList.
        mDatabaseReference.child("notifications").child(tourId).child("director").child("read")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        readList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Notification notification =  snapshot.getValue(Notification.class);
                            readList.add(notification);
                        }
                        loadUnreadNotification();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Move the shown unread notifications to "read"; they follow the read ones in notificationList
        for (int i=0; i<keyList.size(); i++) {
            mDatabaseReference.child("notifications").child(tourId).child("director").child("unread").child(keyList.get(i)).removeValue();
            // Index readList.size() + i picks the object matching keyList.get(i); with 2 read
            // entries and keys [x, y], x is written from index 2 and y from index 3.
            mDatabaseReference.child("notifications").child(tourId).child("director").child("read").child(keyList.get(i)).setValue(notificationList.get(readList.size() + i));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through onBackPressed, so it also moves unread entries to
        // "read".
        if (id == (android.R.id.home)) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (connectedListener != null) {
            // Rebuilds the same ".info/connected" reference the listener was added to.
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        if (unreadListener != null) {
            // Same path as in loadUnreadNotification.
            mDatabaseReference.child("notifications").child(tourId).child("director").child("unread")
                    .removeEventListener(unreadListener);
        }
        super.onDestroy();
    }
}
