/*
 * Shows the tournaments listed under tournamentOnStream in the Firebase Realtime Database as a
 * pull-to-refresh list, sorted by last update with the newest at the top. Each resume or swipe
 * clears the list. A signed-in user's tournaments map is then watched, and each change to it
 * registers the stream listener again; a signed-out user goes straight to the stream. Each stream
 * snapshot builds placeholders that hold only an id and starts one single-value lookup per id
 * under tournaments. The lookups fill or drop the placeholders, and the list is sorted and shown
 * once the count of filled ones equals the list size. A banner follows the connection state.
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.TournamentListAdapter;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TournamentStreamFragment extends Fragment {
    private DatabaseReference databaseReference;
    private TournamentListAdapter adapter;
    private FirebaseAuth auth;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Kept so the same listener objects can be removed later; a listener added twice would fire
     * twice per change.
     */
    private ValueEventListener userTourListener, streamTourListener, connectedListener;
    private DatabaseReference userTourRef;

    /**
     * The adapter is given this same instance, so the list is changed in place and followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private final List<Tournament> tournamentList = new ArrayList<>();
    /**
     * Keys and the string form of each value from the signed-in user's tournaments node; this is
     * cleared when the user has no data and is passed to the adapter.
     */
    private final Map<String, String> userTournaments = new HashMap<>();
    /**
     * Counts tournament lookups that have answered with a tournament since the last stream
     * snapshot; failed entries leave the list. It is sorted and shown when this reaches the size.
     */
    private int tournamentLoaded = 0;

    /**
     * Runs before onResume, which needs the adapter, swipeContainer and databaseReference set
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tournament_stream,container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setViews(view);
        setRecyclerView(view);
        checkConnection(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is turned off only in showSorted, so it stays on until a full load has been
        // sorted and shown.
        swipeContainer.setRefreshing(true);
        checkUser();
    }

    private void checkUser(){
        // Clearing first also makes lookups from an earlier snapshot fail their contains check, so
        // late answers are ignored.
        tournamentList.clear();
        adapter.notifyDataSetChanged();

        // Removing the old user listener lets a swipe or a second resume call this again without
        // stacking listeners. The stream listener is replaced inside loadTournamentOnStream.
        if (userTourListener != null) {
            userTourRef.removeEventListener(userTourListener);
        }
        if (auth.getCurrentUser() != null) {
            loadUserTournaments();
        } else {
            loadTournamentOnStream();
        }
    }

    public void setViews(View view){
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // A swipe runs the same reload as a resume.
        swipeContainer.setOnRefreshListener(this::checkUser);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void setRecyclerView(View view) {
        RecyclerView rv = view.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws position 0 at the bottom, so the last item of the ascending sort,
        // the newest, appears at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv.setLayoutManager(layoutManager);
        adapter = new TournamentListAdapter(getActivity(),tournamentList, userTournaments);
        rv.setAdapter(adapter);
    }

    public void checkConnection(View view){
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Registered once per view, not per resume; onDestroyView removes it.
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or non-boolean value counts as not connected instead of throwing on
                // unboxing.
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                View tvCheckUpdate = view.findViewById(R.id.tvCheckUpdate);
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

    private void loadUserTournaments(){
        userTourListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared before refilling so keys deleted remotely do not linger.
                userTournaments.clear();
                for(DataSnapshot ds : snapshot.getChildren()) {
                    // Null children are skipped; others are kept as their toString form.
                    if (ds.getValue() != null){
                        userTournaments.put(ds.getKey(), ds.getValue().toString());
                    }
                }
                // Every change to the user's map triggers a full reload of the stream, which
                // replaces the previous stream listener.
                loadTournamentOnStream();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // getUid is non-null here because checkUser takes this path only when a user is signed in.
        DatabaseReference ref = databaseReference.child("users").child(auth.getUid()).child("tournaments");
        userTourRef = ref;
        // keepSynced keeps this location in the local cache, so it can still be read while
        // offline.
        ref.keepSynced(true);
        ref.addValueEventListener(userTourListener);
    }

    private void loadTournamentOnStream(){
        if (streamTourListener != null){
            // Removal matches the listener at this path, so a new reference to the same location
            // works.
            databaseReference.child("tournamentOnStream").removeEventListener(streamTourListener);
        }
        streamTourListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The counter and the list are reset together, because showWhenAllLoaded compares
                // one against the other.
                tournamentLoaded = 0;
                tournamentList.clear();
                for(DataSnapshot ds : snapshot.getChildren()){
                    // The id comes from the child's key, not from its value. The placeholder is
                    // filled later by the lookup.
                    Tournament t = new Tournament();
                    t.setId(ds.getKey());
                    loadTournament(t);
                    // The placeholder is added to the list because the lookup's answer is dropped
                    // when the list does not hold this tournament.
                    tournamentList.add(t);
                }
                // This handles an empty stream: with no children, 0 equals 0, so the empty list is
                // shown and the spinner stops.
                showWhenAllLoaded();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        DatabaseReference ref = databaseReference.child("tournamentOnStream");
        ref.keepSynced(true);
        ref.addValueEventListener(streamTourListener);
    }

    private void loadTournament(Tournament tournament){
        DatabaseReference ref = databaseReference.child("tournaments").child(tournament.getId());
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A lookup from before the last stream snapshot no longer counts.
                if (!tournamentList.contains(tournament)) {
                    return;
                }
                try {
                    // getValue throws DatabaseException when the stored data cannot be mapped onto
                    // Tournament. That case is caught below and drops the entry.
                    Tournament t = snapshot.getValue(Tournament.class);
                    if (t == null){
                        tournamentList.remove(tournament);
                        showWhenAllLoaded();
                        return;
                    }
                    // The fields are copied onto the placeholder so that the object already in the
                    // list, with its key-based id, stays in place.
                    tournament.setCategory(t.getCategory());
                    tournament.setDate(t.getDate());
                    tournament.setDescription(t.getDescription());
                    tournament.setFrom(t.getFrom());
                    tournament.setLastUpdate(t.getLastUpdate());
                    tournament.setLevel(t.getLevel());
                    tournament.setName(t.getName());
                    tournament.setStatus(t.getStatus());

                    // Only filled entries are counted; failed ones shrink the list instead.
                    // Example: three ids where two fill and one is null. The list drops to 2, the
                    // counter reaches 2, and the list is shown whichever answer comes last.
                    tournamentLoaded++;
                    showWhenAllLoaded();
                } catch (DatabaseException e){
                    tournamentList.remove(tournament);
                    Log.e("Firebase Error", e.toString());
                    showWhenAllLoaded();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // The same guard as in onDataChange: a cancelled lookup from an earlier snapshot
                // leaves the current list untouched.
                if (tournamentList.contains(tournament)) {
                    tournamentList.remove(tournament);
                    Log.e("Firebase Error", error.toString());
                    showWhenAllLoaded();
                }
            }
        });
    }

    private void showWhenAllLoaded() {
        // Every path that ends a lookup calls this, so the last lookup to finish, whether it
        // succeeded or failed, triggers the display.
        if (tournamentLoaded == tournamentList.size()){
            showSorted();
        }
    }

    private void showSorted() {
        // Sorts ascending by lastUpdate. An entry with no lastUpdate sorts before one that has it,
        // and two such entries are equal. When either string fails to parse, the pair compares as
        // equal.
        Collections.sort(tournamentList, (tour1, tour2) -> {
            if (tour1.getLastUpdate() != null && tour2.getLastUpdate() != null){
                // Strings must match the pattern year/month/day hours:minutes. A string in any
                // other form throws ParseException and falls through to return 0.
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                try {
                    Date d1 = df.parse(tour1.getLastUpdate());
                    Date d2 = df.parse(tour2.getLastUpdate());
                    if (d1 != null && d2 != null){
                        return d1.compareTo(d2);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (tour1.getLastUpdate() == null) {
                return tour2.getLastUpdate() == null ? 0 : -1;
            } else if (tour2.getLastUpdate() == null) {
                return 1;
            }
            return 0;
        });
        // The list is changed in place, so the adapter has to be told to redraw everything.
        adapter.notifyDataSetChanged();
        swipeContainer.setRefreshing(false);
    }

    private void loadAllTournaments(){
        DatabaseReference ref = databaseReference.child("tournaments");
        ref.orderByChild("showOnStream").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(Tournament tournament : tournamentList) {
                    try {
                        Tournament t = snapshot.child(tournament.getId()).getValue(Tournament.class);
                        if (t == null){
                            tournamentList.remove(tournament);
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
                    } catch (DatabaseException e){
                        tournamentList.remove(tournament);
                    }
                }
                showSorted();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadTournament(final String tourId, final long size){
        DatabaseReference ref = databaseReference.child("tournaments").child(tourId);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Tournament t = snapshot.getValue(Tournament.class);
                if (t != null){
                    t.setId(tourId);
                    // if last update is beyond 2 weeks, set show to false
                    if (t.getLastUpdate() != null){
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                        try {
                            Date dateNow = new Date();
                            Date lastUpdate = df.parse(t.getLastUpdate());
                            long distance = dateNow.getTime() - lastUpdate.getTime();
                            if (distance > 1209600000){
                                databaseReference.child("tournaments").child(tourId).child("showOnStream").setValue(false);
                                databaseReference.child("tournamentOnStream").child(tourId).removeValue();
                                return;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    tournamentList.add(t);
                    if (tournamentList.size() == size){
                        Collections.sort(tournamentList, new Comparator<Tournament>() {
                            @Override
                            public int compare(Tournament t1, Tournament t2) {
                                if (t1.getLastUpdate() != null && t2.getLastUpdate() != null){
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                                    try {
                                        Date date1 = df.parse(t1.getLastUpdate());
                                        Date date2 = df.parse(t2.getLastUpdate());
                                        return date1.compareTo(date2);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        return 1;
                                    }
                                }
                                return t1.getDate().compareTo(t2.getDate());
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onPause() {
        // Listeners are added again on every resume, so they are removed here to avoid stacking
        // duplicates. The stored reference covers a user who signed out while the screen was showing.
        if (userTourListener != null){
            userTourRef.removeEventListener(userTourListener);
        }
        if (streamTourListener != null){
            // This removal is needed because loadTournamentOnStream removes a stream listener only
            // when it is registering a new one.
            databaseReference.child("tournamentOnStream").removeEventListener(streamTourListener);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The connection listener was added in onCreateView, so it is removed when the view goes
        // away, not on pause. This keeps the banner live across resumes.
        if (connectedListener != null) {
            // Firebase matches the listener at this path, so a new reference to .info/connected
            // removes the same registration.
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
