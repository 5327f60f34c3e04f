/*
 * Shows a ranking list for one round, using a PairSwissRankAdapter that the caller supplies
 * through the arguments bundle. It also shows the column header that matches the tournament's
 * scoring type. onCreateView reads the round and the adapter, wires the views and the list, then
 * reads tournaments/tourId/scoring once and reveals the matching header. Pulling to refresh only
 * stops the spinner; no data is reloaded.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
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
import com.cylatra.abdur.bridgepocket.adapter.PairSwissRankAdapter;

import java.util.Timer;

public class PairRankFragment extends Fragment {

    private DatabaseReference databaseReference;
    private PairSwissRankAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    private View headerIMP, headerMP, headerVP, headerButler;

    /**
     * scoring is set only from the single read in loadScoringSystem.
     */
    private String tourId, scoring, round;
    private Timer autoScrollTimer;

    /**
     * Bundle keys that newInstance writes and onCreateView reads back.
     */
    private static final String KEY_ROUND = "round", KEY_PAIR_RANK_ADAPTER = "pairRankAdapter";


    public PairRankFragment() {
    }

    /**
     * The adapter is stored in the bundle as a Serializable. This fragment shows whatever rows
     * that adapter holds and loads no rows itself.
     */
    public static PairRankFragment newInstance(String round, PairSwissRankAdapter adapter) {
        PairRankFragment fragment = new PairRankFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        args.putSerializable(KEY_PAIR_RANK_ADAPTER, adapter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pair_rank, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getActivity().getIntent().getStringExtra("ID");
        round = getArguments().getString(KEY_ROUND);
        // The stored value must be a PairSwissRankAdapter, otherwise this cast throws
        // ClassCastException.
        adapter = (PairSwissRankAdapter) getArguments().getSerializable(KEY_PAIR_RANK_ADAPTER);

        setViews(view);
        setRecyclerView(view);
        // Runs after setViews, because its callback changes the header views that setViews looks
        // up.
        loadScoringSystem();

        return view;
    }

    private void setViews(View view) {
        swipeContainer = view.findViewById(R.id.swipeContainer);
        headerIMP = view.findViewById(R.id.llImp);
        headerMP = view.findViewById(R.id.llMP);
        headerVP = view.findViewById(R.id.llVP);
        headerButler = view.findViewById(R.id.llButler);

        // The gesture's spinner is cleared straight away, since nothing is fetched on refresh.
        swipeContainer.setOnRefreshListener(() -> swipeContainer.setRefreshing(false));

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        final RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        // The rows come only from the adapter passed in through the arguments.
        rv.setAdapter(adapter);
    }

    public void loadScoringSystem() {
        // addListenerForSingleValueEvent reads the value once. A later change to the scoring type
        // does not update the headers while this view exists.
        databaseReference.child("tournaments").child(tourId).child("scoring")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing scoring node makes getValue() null, which leaves the headers as inflated.
                        if (snapshot.getValue() == null) {
                            return;
                        }
                        scoring = snapshot.getValue().toString();
                        // Each known value leaves exactly one of the four headers visible. The
                        // others are set INVISIBLE rather than GONE, so they still take up their
                        // space in the layout. An unrecognised value leaves the headers unchanged.
                        if (scoring.equals("IMPs")) {
                            headerMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.INVISIBLE);
                            headerButler.setVisibility(View.INVISIBLE);
                            headerIMP.setVisibility(View.VISIBLE);

                        } else if (scoring.equals("Matchpoints")) {
                            headerIMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.INVISIBLE);
                            headerButler.setVisibility(View.INVISIBLE);
                            headerMP.setVisibility(View.VISIBLE);

                        } else if (scoring.equals("VPs")) {
                            headerIMP.setVisibility(View.INVISIBLE);
                            headerMP.setVisibility(View.INVISIBLE);
                            headerButler.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.VISIBLE);

                        } else if (scoring.equals("Butler")) {
                            headerIMP.setVisibility(View.INVISIBLE);
                            headerMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.INVISIBLE);
                            headerButler.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
}
