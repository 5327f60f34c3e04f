/*
 * Shows the tournaments stored in the Firebase Realtime Database in a pull-to-refresh list, with a
 * notice shown while the database connection is down. On start and on every swipe, a signed-out
 * user gets the tournament list directly, while a signed-in user first has their own entries under
 * users/<uid>/tournaments read into userTournaments and then gets the list. Both collections are
 * handed to the adapter once and afterwards refilled in place, so the screen changes only after
 * notifyDataSetChanged. The connection listener lives for the activity's lifetime and is removed
 * in onDestroy.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.TournamentListAdapter;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentArchivedActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Shared with the adapter, so it must be cleared and refilled rather than replaced with a new
     * list.
     */
    private List<Tournament> tournamentList = new ArrayList<>();
    private TournamentListAdapter adapter;
    /**
     * Maps each key under the user's tournaments node to that entry's value as text, and goes to
     * the adapter with the list.
     */
    private Map<String, String> userTournaments = new HashMap<>();
    private DatabaseReference connectedRef;
    /**
     * Kept so onDestroy can detach the same listener that checkConnection registered.
     */
    private ValueEventListener connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_archived);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setViews();
        setRecyclerView();
        checkConnection();

        // The spinner is started by hand for the first load because the refresh listener fires
        // only on a user swipe; the load callbacks turn it off.
        swipeContainer.setRefreshing(true);

        if (auth.getCurrentUser() == null)
            loadTournaments();
        else
            loadUserTournaments();
    }

    @Override
    protected void onDestroy() {
        // Without this, the persistent listener would keep calling back into a destroyed activity
        // and its views.
        if (connectedRef != null && connectedListener != null)
            connectedRef.removeEventListener(connectedListener);
        super.onDestroy();
    }

    public void setViews() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(() -> {
            if (auth.getCurrentUser() == null)
                loadTournaments();
            else
                loadUserTournaments();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    private void setRecyclerView() {
        RecyclerView rvTournament = (RecyclerView) findViewById(R.id.rvTournament);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws the last list item at the top, so the tournament read last, which
        // has the latest date under the ascending date query, appears first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        rvTournament.setLayoutManager(linearLayoutManager);
        adapter = new TournamentListAdapter(this, tournamentList, userTournaments);
        rvTournament.setAdapter(adapter);
    }

    public void checkConnection() {
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The special .info/connected path reports whether this client is connected to the
                // database and fires again on every change.
                boolean connected = snapshot.getValue(Boolean.class);
                View tvCheckUpdate = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    private void loadUserTournaments() {
        // A one-time read; getUid is only reached when a user is signed in, as both callers check.
        databaseReference.child("users").child(auth.getUid()).child("tournaments").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so entries removed from the database do not survive a refresh.
                userTournaments.clear();

                for (DataSnapshot entry : dataSnapshot.getChildren()) {
                    if (entry.getValue() != null)
                        userTournaments.put(entry.getKey(), entry.getValue().toString());
                }
                // Chained here so the user's entries are in place before the tournament list is
                // redrawn; loadTournaments then stops the spinner.
                loadTournaments();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("Firebase Error", databaseError.toString());
                // The spinner is stopped here because on failure loadTournaments is never reached.
                swipeContainer.setRefreshing(false);
            }
        });
    }

    private void loadTournaments() {
        // Ordering by the date child makes getChildren yield tournaments from earliest to latest
        // date.
        databaseReference.child("tournaments").orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                tournamentList.clear();

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    try {
                        Tournament tournament = data.getValue(Tournament.class);

                        if (tournament == null) return;

                        // The database key is not part of the stored value, so it is copied onto
                        // the object as its id.
                        tournament.setId(data.getKey());
                        tournamentList.add(tournament);
                    } catch (DatabaseException e) {
                        Log.e("Firebase Error", e.toString());
                    }
                }
                // Needed because the adapter holds the same list and is not told of the in-place
                // changes otherwise.
                adapter.notifyDataSetChanged();
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("Firebase Error", databaseError.toString());
                swipeContainer.setRefreshing(false);
            }
        });
    }
}
