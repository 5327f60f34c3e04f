/*
 * Monitors every table of the current round for one room and lists which boards still lack a score
 * in that room. Each resume or pull-to-refresh counts the tournament's teams once and builds one
 * Table per pair of teams. It then chains live listeners: the table's own node, then the round's
 * team matches to find the match played there, then that match's boards. Three maps keyed by table
 * key, table number and match id hold the listeners, so each reload replaces rather than stacks
 * them, and onPause removes them all. A separate connection listener shows an offline notice for
 * the view's lifetime.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.cylatra.abdur.bridgepocket.adapter.TeamTableMonitorAdapter;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamTableMonitorFragment extends Fragment {

    private static final String KEY_ROOM = "roomType";
    private String tourId;
    private String round;
    /**
     * First board number of the round; with boardPer it bounds the board scan in
     * loadContractPlayed.
     */
    private long lowestBoard;
    /**
     * Kept as the raw intent string and parsed to an int on every board scan.
     */
    private String boardPer;

    private final List<Table> tableList = new ArrayList<>();
    private TeamTableMonitorAdapter adapter;
    private DatabaseReference databaseReference;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Map<String, ValueEventListener> tableListenerMap = new HashMap<>();
    private Map<String, ValueEventListener> tournamentTMListenerMap = new HashMap<>();
    private Map<String, ValueEventListener> boardListenerMap = new HashMap<>();
    private ValueEventListener connectedListener;

    /**
     * Room selector: 0 checks a board's score1 and 1 checks score2; it is also appended to the
     * table key.
     */
    private int roomType;

    public TeamTableMonitorFragment() {
    }

    public static TeamTableMonitorFragment newInstance(int roomType) {
        TeamTableMonitorFragment fragment = new TeamTableMonitorFragment();
        Bundle argument = new Bundle();
        argument.putInt(KEY_ROOM, roomType);
        fragment.setArguments(argument);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getActivity().getIntent().getStringExtra("ID");
        round = getActivity().getIntent().getStringExtra("CURRENT_ROUND");
        // Board numbering starts at 1 when the intent gives no lowest board.
        lowestBoard = getActivity().getIntent().getLongExtra("LOWEST_BOARD", 1);
        boardPer = getActivity().getIntent().getStringExtra("BOARD_PER");
        roomType = getArguments().getInt(KEY_ROOM);

        setViews(view);
        setRecyclerView(view);
        checkConnection(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadTeams();
    }

    private void setViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // A refresh runs the full reload, which rebuilds the table list and re-registers every
        // table listener.
        swipeRefreshLayout.setOnRefreshListener(this::loadTeams);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    public void setRecyclerView(View view) {
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        // The adapter receives tableList itself, and loadTeams clears and refills that same list,
        // so a notify is enough for the adapter to see the new rows.
        adapter = new TeamTableMonitorAdapter(getContext(), tableList, roomType);
        rv.setAdapter(adapter);
    }

    public void loadTeams() {
        databaseReference.child("teams").child(tourId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Only the number of team children is used, not their contents.
                        long size = snapshot.getChildrenCount();
                        tableList.clear();
                        // (1 + size) / 2 rounds the half up: 7 teams give 4 tables, 8 teams also
                        // 4, and no teams give an empty list.
                        for (int i = 1; i <= (1 + size) / 2; i++) {
                            String tableNum = String.valueOf(i);
                            // The key joins table number and room type as text, so table 3 in room
                            // 1 reads node "31".
                            String key = tableNum + roomType;
                            Table table = new Table();
                            table.setTableNum(tableNum);
                            // A table shows as running until its node supplies a status.
                            table.setStatus("running");
                            tableList.add(table);
                            // The Table already in the list is passed on and filled in later by
                            // the listener, so the row updates in place.
                            loadTable(key, table);
                        }
                        adapter.notifyDataSetChanged();
                        // Stops the refresh spinner once the list is rebuilt, before any table
                        // data has arrived.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    public void loadTable(String key, Table table) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Table model = snapshot.getValue(Table.class);
                // A table with no node keeps its defaults and never starts the match lookup.
                if (model == null) return;

                table.setDeviceId(model.getDeviceId());
                table.setTableQR(model.getTableQR());
                // A node without a status falls back to running, matching the default set in
                // loadTeams.
                table.setStatus(model.getStatus() != null ?
                        model.getStatus() : "running");

                // Every change to the table node re-runs the match lookup, which replaces that
                // table's previous match listener.
                loadTournamentTM(table);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // Detaching the listener previously stored under this key keeps repeated loads from piling
        // listeners on the same node.
        ValueEventListener oldListener = tableListenerMap.get(key);
        if (oldListener != null) {
            databaseReference.child("table").child(tourId).child(key)
                    .removeEventListener(oldListener);
        }
        databaseReference.child("table").child(tourId).child(key)
                .addValueEventListener(valueEventListener);
        tableListenerMap.put(key, valueEventListener);
    }

    private void loadTournamentTM(Table table) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every table listens to the whole round node and keeps only the first match whose
                // table number equals its own; tableNum must parse as a long.
                for (DataSnapshot ds: snapshot.getChildren()) {
                    TeamMatch model = ds.getValue(TeamMatch.class);
                    // load only if that table number is found
                    if (model == null || model.getTable() != Long.parseLong(table.getTableNum())) continue;

                    // The match id comes from the child key, and the round label is rebuilt from
                    // the current round, e.g. round "3" gives "Round 3", the same name used in the
                    // path.
                    model.setId(ds.getKey());
                    model.setRound("Round " + round);
                    loadContractPlayed(table, model);
                    break;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // All tables share the round path, so old listeners are found by table number and detached
        // from that path.
        ValueEventListener oldListener = tournamentTMListenerMap.get(table.getTableNum());
        if (oldListener != null) {
            databaseReference.child("tournamentTMs").child(tourId)
                    .child("Round " + round).removeEventListener(oldListener);
        }
        databaseReference.child("tournamentTMs").child(tourId)
                .child("Round " + round).addValueEventListener(valueEventListener);
        tournamentTMListenerMap.put(table.getTableNum(), valueEventListener);
    }

    public void loadContractPlayed(Table table, TeamMatch match) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> boardRemainingList = new ArrayList<>();
                // Scans boards from lowestBoard up to but not including lowestBoard plus boardPer:
                // with lowestBoard 5 and boardPer "4", boards 5, 6, 7 and 8 are checked.
                for (int i = (int) lowestBoard; i < Integer.parseInt(boardPer) + lowestBoard; i++) {
                    // A board counts as remaining when its node is absent, unreadable, or has no
                    // score for this fragment's room.
                    if (snapshot.child(String.valueOf(i)).exists()) {
                        TeamBoard model = snapshot.child(String.valueOf(i)).getValue(TeamBoard.class);
                        if (model == null || (roomType == 0 && model.getScore1() == null)
                                || (roomType == 1 && model.getScore2() == null)) {
                            boardRemainingList.add(String.valueOf(i));
                        }
                    } else {
                        boardRemainingList.add(String.valueOf(i));
                    }
                }
                // The remaining list is rebuilt from scratch on every change and replaces the
                // table's previous one.
                table.setBoardRemainingList(boardRemainingList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        // Board listeners are keyed by match id, matching the teamBoards path they are attached
        // to.
        ValueEventListener oldListener = boardListenerMap.get(match.getId());
        if (oldListener != null) {
            databaseReference.child("teamBoards").child(match.getId())
                    .removeEventListener(oldListener);
        }
        databaseReference.child("teamBoards").child(match.getId())
                .addValueEventListener(valueEventListener);
        boardListenerMap.put(match.getId(), valueEventListener);
    }

    public void checkConnection(View view) {
        // .info/connected is Firebase's built-in location reporting whether this client currently
        // holds a connection to the database.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                // The notice is looked up on the view captured at creation each time the state
                // changes.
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
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    public void onPause() {
        // Entries stay in the maps after removal; the next load detaches them again by key before
        // attaching new ones.
        for (String key: tableListenerMap.keySet()) {
            ValueEventListener tableListener = tableListenerMap.get(key);
            if (tableListener != null) {
                databaseReference.child("table").child(tourId).child(key)
                        .removeEventListener(tableListener);
            }
        }
        for (String key: tournamentTMListenerMap.keySet()) {
            ValueEventListener tournamentTMListener = tournamentTMListenerMap.get(key);
            if (tournamentTMListener != null) {
                databaseReference.child("tournamentTMs").child(tourId)
                        .child("Round " + round).removeEventListener(tournamentTMListener);
            }
        }
        for (String key: boardListenerMap.keySet()) {
            ValueEventListener boardListener = boardListenerMap.get(key);
            if (boardListener != null)
                databaseReference.child("teamBoards").child(key)
                        .removeEventListener(boardListener);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The connection listener follows the view's lifetime rather than resume and pause, since
        // checkConnection is only called from onCreateView.
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroyView();
    }
}
