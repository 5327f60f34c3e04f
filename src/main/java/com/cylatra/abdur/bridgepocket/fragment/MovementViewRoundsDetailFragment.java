/*
 * Shows the tables of one round of a movement, with live data from Firebase. Tables come from
 * "movements/<movement>/<round>" and pairs from "pairs/<tourId>". Both feed lists and maps that
 * are shared with TableListAdapter and refilled in place. Tour settings come from the host
 * activity's intent extras, and the round comes from the fragment arguments. For swiss movements
 * an admin gets a button that opens a dialog to add a table. The dialog writes the table's pairs
 * and boards in one multi-path update, optionally also to the table device node, and gives a
 * sit-out score when a pair faces the bye.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.TableListAdapter;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovementViewRoundsDetailFragment extends Fragment {

    private static final String KEY_ROUND = "round";
    /**
     * tourId, movement, scoring and boardPerSet come from the intent and round from the arguments.
     * boardPerSet is parsed as an int wherever boards are computed.
     */
    private String tourId, movement, round, boardPerSet, scoring;
    /**
     * Board number that set 1 starts from. It defaults to 1 when the intent has no "LOW" extra.
     */
    private long lowestBoard;
    private SwipeRefreshLayout swipeContainer;
    private DatabaseReference databaseReference;
    private ValueEventListener tableListener, pairListener;
    private final List<Table> tableList = new ArrayList<>();
    private final List<Pair> pairList = new ArrayList<>();
    /**
     * tableMap is keyed by table number. pairMap is keyed by pair number as a string, so the pair
     * numbers stored on a table can look pairs up directly.
     */
    private final Map<String, Table> tableMap = new HashMap<>();
    private final Map<String, Pair> pairMap = new HashMap<>();
    private TableListAdapter adapter;

    public static MovementViewRoundsDetailFragment newInstance(String round) {
        MovementViewRoundsDetailFragment f = new MovementViewRoundsDetailFragment();
        Bundle b = new Bundle();
        b.putString(KEY_ROUND, round);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pair_movement, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        Bundle bundle;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return rootView;
        }

        tourId = activity.getIntent().getStringExtra("ID");
        movement = activity.getIntent().getStringExtra("MOVEMENT");
        scoring = activity.getIntent().getStringExtra("SCORING");
        lowestBoard = activity.getIntent().getLongExtra("LOW", 1);
        boardPerSet = activity.getIntent().getStringExtra("BOARD");

        bundle = getArguments();
        if (bundle == null) {
            return rootView;
        }

        round = bundle.getString(KEY_ROUND);

        setViews(rootView);
        setRecyclerView(rootView);

        return rootView;
    }

    /**
     * Both listeners are attached here. Pull to refresh reloads only the tables, while the pair
     * listener stays live until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipeContainer.setRefreshing(true);
        loadTableList();
        loadPairs();
    }

    private void setViews(View root) {
        FloatingActionButton fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(v -> showDialogAdd());

        // The add button is shown only to admins on swiss movements. In every other case it keeps
        // the layout's default visibility.
        boolean isAdmin = getActivity().getIntent().getBooleanExtra("IS_ADMIN", false);
        if (isAdmin && movement.contains("swiss_")) {
            fab.setVisibility(View.VISIBLE);
        }

        swipeContainer = root.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this::loadTableList);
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
        adapter = new TableListAdapter(getContext(), tableList, pairList, round, tableMap, pairMap);
        rv.setAdapter(adapter);
    }

    /**
     * Detaches the previous table listener before adding a new one, so refreshes do not stack
     * listeners on the same path.
     */
    private void loadTableList() {
        if (tableListener != null) {
            databaseReference.child("movements").child(movement).child(round).removeEventListener(tableListener);
        }
        tableListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                tableList.clear();
                tableMap.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {

                    Table table = ds.getValue(Table.class);
                    String set;

                    // For swiss movements the stored set is a comma-separated board list, shown as
                    // its first and last entries. For example, "5,6,7,8" becomes "5 - 8".
                    if (movement.contains("swiss_")) {
                        String[] sets = table.getSet().split(",");
                        set = sets[0] + " - " + sets[sets.length - 1];
                    } else {
                        // Otherwise the set is a set number, and its boards run from
                        // (set−1)·boardsPerSet+lowest to set·boardsPerSet+lowest−1. For example,
                        // set 3 with 4 boards per set and lowest 1 gives "9 - 12". The long cast
                        // keeps the product from overflowing int.
                        long first = (Integer.parseInt(table.getSet()) * (long) Integer.parseInt(boardPerSet)) - Integer.parseInt(boardPerSet) + lowestBoard;
                        long last = (Integer.parseInt(table.getSet()) * (long) Integer.parseInt(boardPerSet)) + lowestBoard - 1;
                        set = first + " - " + last;
                    }

                    // The display range replaces the stored value on the Table object, and the
                    // table number comes from the snapshot key.
                    table.setSet(set);
                    table.setTableNum(ds.getKey());

                    tableList.add(table);
                    tableMap.put(table.getTableNum(), table);
                }
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                swipeContainer.setRefreshing(false);
                Toast.makeText(getContext(), "Load Table Failed", Toast.LENGTH_SHORT).show();
            }
        };

        databaseReference.child("movements").child(movement).child(round).addValueEventListener(tableListener);
    }

    /**
     * The pair listener is created fresh on each resume and removed in onPause, so listeners do
     * not pile up across pause and resume.
     */
    public void loadPairs() {
        pairListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                pairList.clear();
                pairMap.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Pair pair = ds.getValue(Pair.class);
                    if (pair == null) {
                        continue;
                    }

                    pair.setPairId(ds.getKey());

                    pairList.add(pair);
                    // Keyed by pairNum rather than by the database key, to match the pair numbers
                    // written on tables.
                    pairMap.put(String.valueOf(pair.getPairNum()), pair);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Without a tour id no pairs load, and the add dialog then offers no table and pair
        // number 1 only.
        if (tourId != null) {
            databaseReference.child("pairs").child(tourId).orderByChild("pairNum").addValueEventListener(pairListener);
        }
    }

    /**
     * Builds the add-table dialog from the current tables and pairs. It offers only free table
     * numbers and only pair numbers not yet seated in this round.
     */
    public void showDialogAdd() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = alertDialogBuilder.create();
        View v = getLayoutInflater().inflate(R.layout.dialog_movement_add_table, null);

        Spinner tableSpinner = v.findViewById(R.id.spinnerTable);
        Spinner nsPairSpinner = v.findViewById(R.id.spinnerNS);
        Spinner ewPairSpinner = v.findViewById(R.id.spinnerEW);
        TextView tvSet = v.findViewById(R.id.tvSet);
        EditText etSet = v.findViewById(R.id.etSet);
        TextView tvNextNS = v.findViewById(R.id.tvNextNS);
        TextView tvNextEW = v.findViewById(R.id.tvNextEW);
        Spinner spinnerNextNSPosition = v.findViewById(R.id.spinnerNextNSPosition);
        Spinner spinnerNextNSTable = v.findViewById(R.id.spinnerNextNSTable);
        Spinner spinnerNextEWPosition = v.findViewById(R.id.spinnerNextEWPosition);
        Spinner spinnerNextEWTable = v.findViewById(R.id.spinnerNextEWTable);
        Button btnSetMin = v.findViewById(R.id.btnSetMin);
        Button btnSetPlus = v.findViewById(R.id.btnSetPlus);
        Button btnAdd = v.findViewById(R.id.btnAdd);
        View line3 = v.findViewById(R.id.line3);
        View line4 = v.findViewById(R.id.line4);

        // override to hide next nsew input
        if (movement.contains("swiss_")) {
            tvNextNS.setVisibility(View.GONE);
            tvNextEW.setVisibility(View.GONE);
            spinnerNextNSPosition.setVisibility(View.GONE);
            spinnerNextNSTable.setVisibility(View.GONE);
            spinnerNextEWPosition.setVisibility(View.GONE);
            spinnerNextEWTable.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
            tvSet.setText("Lowest Board");
        }

        etSet.setText("1");

        // Offers tables 1 to (pairs+1)/2, skipping any already in this round. For example, 7 pairs
        // give tables 1–4, and with table 2 taken the choices are 1, 3 and 4.
        List<String> tableValues = new ArrayList<>();
        for (int i = 0; i < (pairList.size() + 1) / 2; i++) {
            String freeTable = String.valueOf(i + 1);
            boolean available = true;
            for (String table : tableMap.keySet()) {
                if (available) {
                    if (freeTable.equals(tableMap.get(table).getTableNum())) {
                        available = false;
                    }
                }
            }
            if (available) {
                tableValues.add(freeTable);
            }

        }

        ArrayAdapter<String> tableAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, tableValues);
        tableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableSpinner.setAdapter(tableAdapter);
        // Preselects the index equal to the number of tables already used, when that index exists,
        // and otherwise the first entry. For example, 1 table used and 3 free selects the second
        // entry.
        int init = tableMap.size() < tableValues.size() ? tableMap.size() : 0;
        tableSpinner.setSelection(init);

        // Offers pair numbers 1 to pairs+1, where the extra number is the bye, and drops any
        // number already seated as US or TB in this round. The NS and EW spinners share this one
        // adapter.
        List<String> pairNumberValues = new ArrayList<>();
        for (int i = 0; i < pairList.size() + 1; i++) {
            String fpn = String.valueOf(i + 1);
            boolean available = true;
            for (String table : tableMap.keySet()) {
                if (available) {
                    if (fpn.equals(tableMap.get(table).getUS()) || fpn.equals(tableMap.get(table).getTB())) {
                        available = false;
                    }
                }
            }
            if (available) {
                pairNumberValues.add(fpn);
            }
        }

        ArrayAdapter<String> pairNumberAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, pairNumberValues);
        pairNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nsPairSpinner.setAdapter(pairNumberAdapter);
        ewPairSpinner.setAdapter(pairNumberAdapter);

        // Non-numeric text makes either button do nothing. The minus button stops at 1.
        btnSetMin.setOnClickListener(clicked -> {
            int setValue;
            try {
                setValue = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (setValue > 1) {
                etSet.setText(String.valueOf(--setValue));
            }
        });

        btnSetPlus.setOnClickListener(clicked -> {
            int setValue;
            try {
                setValue = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            etSet.setText(String.valueOf(++setValue));
        });

        btnAdd.setOnClickListener(vw -> {
            // An empty table list leaves no selection, so the add is refused.
            if (tableSpinner.getSelectedItem() == null) {
                Toast.makeText(getContext(), "No Free Table", Toast.LENGTH_SHORT).show();
                return;
            }
            String chooseTable = tableSpinner.getSelectedItem().toString();
            String nsp = nsPairSpinner.getSelectedItem().toString();
            String ewp = ewPairSpinner.getSelectedItem().toString();
            Pair pairToAction = null;
            if (nsp.equals(ewp)) {
                new AlertDialog.Builder(getContext()).setMessage("NS and EW has a same number")
                        .setPositiveButton("OK", null).show();
                return;
            }

            int first;
            try {
                first = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Lowest board must be a number", Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds boardPerSet consecutive boards starting at first. For example, first 5 with 4
            // boards per set gives "5,6,7,8", the same comma format that loadTableList splits.
            int last = Integer.parseInt(boardPerSet) + first - 1;
            StringBuilder board = new StringBuilder();
            for (int i = first; i < last; i++) {
                board.append(i).append(",");
            }
            board.append(last);

            // All paths go into one updateChildren call, so the movement entry, the score and any
            // device entries are written together.
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/movements/" + movement + "/" + round + "/" + chooseTable + "/US", nsp);
            childUpdates.put("/movements/" + movement + "/" + round + "/" + chooseTable + "/TB", ewp);
            childUpdates.put("/movements/" + movement + "/" + round + "/" + chooseTable + "/set", board.toString());

            // Number pairs + 1 is the bye, so the pair seated against it sits out this round.
            if (nsp.equals(String.valueOf(pairList.size() + 1))) {
                pairToAction = pairMap.get(ewp);
            }
            // Since NS and EW differ at this point, at most one of these two checks matches.
            if (ewp.equals(String.valueOf(pairList.size() + 1))) {
                pairToAction = pairMap.get(nsp);
            }

            // Under VPs scoring, the pair sitting out gets 0 IMPs both ways and 12.0 VP for this
            // round.
            if (scoring.equals("VPs")) {
                if (pairToAction != null) {
                    childUpdates.put("/swissPairScores/" + tourId + "/" + pairToAction.getPairId() + "/" + round + "/impWe", 0);
                    childUpdates.put("/swissPairScores/" + tourId + "/" + pairToAction.getPairId() + "/" + round + "/impThey", 0);
                    childUpdates.put("/swissPairScores/" + tourId + "/" + pairToAction.getPairId() + "/" + round + "/vp", 12.0);
                }
            }

            // Both buttons dismiss the dialog, and the dismiss listener performs the write, so the
            // write happens whichever button is pressed, and also when the dialog is cancelled.
            // "Yes" adds the device paths before dismissing, so they are included in that write.
            AlertDialog alertDialog1 = new AlertDialog.Builder(getContext())
                    .setTitle("Write to Table Device?")
                    .setMessage("Do you want to write this to table device?")
                    .setNegativeButton("Just Movement", (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                    })
                    .setPositiveButton("Yes", (dialogInterface, which) -> {
                        childUpdates.put("/table/" + tourId + "/" + chooseTable + "/US", nsp);
                        childUpdates.put("/table/" + tourId + "/" + chooseTable + "/TB", ewp);
                        childUpdates.put("/table/" + tourId + "/" + chooseTable + "/round", round);
                        childUpdates.put("/table/" + tourId + "/" + chooseTable + "/board", board.toString());
                        childUpdates.put("/table/" + tourId + "/" + chooseTable + "/status", "running");
                        dialogInterface.dismiss();
                    })
                    .setOnDismissListener(dialogInterface -> {
                        ProgressDialog p = new ProgressDialog(getContext());
                        p.setMessage("Add Table " + chooseTable);
                        p.setCancelable(false);
                        p.show();

                        // On success the add dialog closes. On failure it stays open so the admin
                        // can try again.
                        databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                            p.dismiss();
                            if (task.isSuccessful()) {
                                alertDialog.dismiss();
                                Toast.makeText(getContext(), "Add Table Successful", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "Add Table Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    })
                    .create();

            alertDialog1.show();

        });

        alertDialog.setView(v);
        alertDialog.show();

    }

    /**
     * Removes each listener from the same query it was added to. The pair listener was only added
     * when tourId was set.
     */
    @Override
    public void onPause() {
        if (tableListener != null) {
            databaseReference.child("movements").child(movement).child(round).removeEventListener(tableListener);
        }
        if (pairListener != null) {
            if (tourId != null) {
                databaseReference.child("pairs").child(tourId).orderByChild("pairNum").removeEventListener(pairListener);
            }
        }
        super.onPause();
    }

    /**
     * Returns the live list that the listener refills, not a copy.
     */
    public List<Pair> getPairList() {
        return pairList;
    }
}
