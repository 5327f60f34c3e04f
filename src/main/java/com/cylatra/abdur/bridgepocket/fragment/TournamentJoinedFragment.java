/*
 * Lists the tournaments the signed-in user has joined. onResume shows a sign-in prompt when no
 * user is signed in; otherwise it starts the connection watcher and loadUserTournaments.
 * loadUserTournaments keeps a live listener on users/uid/tournaments and rebuilds the shared
 * tournamentList and userTournaments on every change. For each entry it calls loadTournaments,
 * which fills in the details with a one-shot read and re-sorts the list. onPause removes both
 * listeners, so every resume attaches them again.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.adapter.TournamentListAdapter;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentJoinedFragment extends Fragment {

    private static final String TAG = "TAG";

    private DatabaseReference databaseReference;
    private FirebaseAuth auth;

    private View view;
    private View viewLoginFirst;

    private TournamentListAdapter adapter;
    private List<Tournament> tournamentList = new ArrayList<>();
    /**
     * Maps each tournament id to the value stored under the user's tournaments node, kept as its
     * string form and shared with the adapter.
     */
    private Map<String, String> userTournaments = new HashMap<>();

    private SwipeRefreshLayout swipeContainer;

    /**
     * userTourRef remembers the exact path the user listener was attached to, so it can be
     * detached without recomputing the uid.
     */
    private ValueEventListener userTourListener, connectedListener;
    private DatabaseReference userTourRef;

    public TournamentJoinedFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        view = inflater.inflate(R.layout.fragment_tournament_joined, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setViews();
        setRecyclerView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The spinner is shown first; the no-user branch clears it at once, while the signed-in
        // path clears it in the listener callbacks.
        swipeContainer.setRefreshing(true);

        if(auth.getCurrentUser() == null){
            swipeContainer.setRefreshing(false);
            viewLoginFirst.setVisibility(View.VISIBLE);
        } else {
            viewLoginFirst.setVisibility(View.GONE);
            checkConnection();
            loadUserTournaments();
        }
    }

    public void setViews(){

        viewLoginFirst = view.findViewById(R.id.viewLoginFirst);

        Button btnLogin = view.findViewById(R.id.btnLogin);
        // Returning from the sign-in screen triggers onResume again, which then takes the
        // signed-in branch and loads the list.
        btnLogin.setOnClickListener(v -> startActivity(new Intent(getContext(), SignInActivity.class)));

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // A refresh does not re-read once; it replaces the live listener, which then delivers
        // current data.
        swipeContainer.setOnRefreshListener(this::loadUserTournaments);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void setRecyclerView(){

        RecyclerView tournamentRecyclerView = view.findViewById(R.id.rvTournament);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        tournamentRecyclerView.setLayoutManager(layoutManager);

        adapter = new TournamentListAdapter(getActivity(), tournamentList, userTournaments);
        tournamentRecyclerView.setAdapter(adapter);
    }

    private void loadUserTournaments(){

        if(auth.getCurrentUser() == null){
            swipeContainer.setRefreshing(false);
            return;
        }

        // Removes the previous listener so that refreshes and repeated resumes never leave two
        // listeners rebuilding the same list.
        if(userTourListener != null){
            userTourRef.removeEventListener(userTourListener);
        }

        userTourListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                userTournaments.clear();
                tournamentList.clear();

                for(DataSnapshot tourEntry : dataSnapshot.getChildren()){

                    // Entries with a null value are skipped and never appear in the list.
                    if (tourEntry.getValue() != null) {

                        userTournaments.put(tourEntry.getKey(), tourEntry.getValue().toString());
                        Tournament t = new Tournament();
                        t.setId(tourEntry.getKey());
                        tournamentList.add(t);
                        // A placeholder holding only the id is listed at once; loadTournaments
                        // later fills this same object in place.
                        loadTournaments(t);
                    }
                }

                // This runs before any details arrive, so rows first render from placeholders that
                // carry only an id.
                adapter.notifyDataSetChanged();

                swipeContainer.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                swipeContainer.setRefreshing(false);
                Log.e("Firebase Error", databaseError.toString());
            }
        };

        DatabaseReference ref = databaseReference.child("users")
                .child(auth.getUid())
                .child("tournaments");
        userTourRef = ref;

        // keepSynced keeps this path in the local cache even while no listener is attached.
        ref.keepSynced(true);
        ref.addValueEventListener(userTourListener);
    }

    private void loadTournaments(Tournament tournament){

        DatabaseReference ref = databaseReference.child("tournaments")
                .child(tournament.getId());

        ref.keepSynced(true);

        ref.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        try{
                            Tournament t = dataSnapshot.getValue(Tournament.class);

                            // If the tournament node is gone, the placeholder is removed from the
                            // list instead of being filled.
                            if(t == null){
                                tournamentList.remove(tournament);
                                adapter.notifyDataSetChanged();
                                return;
                            }

                            tournament.setCategory(t.getCategory());
                            tournament.setDate(t.getDate());
                            tournament.setDescription(t.getDescription());
                            tournament.setFrom(t.getFrom());
                            tournament.setLastUpdate(t.getLastUpdate());
                            tournament.setLevel(t.getLevel());
                            tournament.setName(t.getName());
                            tournament.setStatus(t.getStatus());

                            try {
                                //Sort by date DESC
                                Collections.sort(tournamentList, (t1, t2) -> {
                                    if(t1.getDate() == null)
                                        return t2.getDate() == null ? 0 : -1;
                                    if(t2.getDate() == null)
                                        return 1;
                                    int compareByDate = t1.getDate().compareTo(t2.getDate());
                                    return -1 * compareByDate;
                                });
                            } catch (Exception e){}

                            adapter.notifyDataSetChanged();
                        }
                        catch (DatabaseException e){

                            tournamentList.remove(tournament);
                            Log.e("Firebase Error", e.toString());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onPause() {

        // The stored reference also covers a user who signed out while the screen was showing.
        if(userTourListener != null){

            userTourRef.removeEventListener(userTourListener);
        }
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
            // Cleared so that a second pause without a resume in between skips the removal.
            connectedListener = null;
        }

        super.onPause();
    }

    /**
     * Called on every signed-in resume, pairing with the removal in onPause; each call attaches a
     * fresh listener.
     */
    public void checkConnection(){

        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                boolean connected = snapshot.getValue(Boolean.class);

                // Looks up the banner in the root view saved by onCreateView.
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
}
