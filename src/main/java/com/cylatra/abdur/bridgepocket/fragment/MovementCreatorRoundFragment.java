/*
 * Edits one round of the movement being built in CreateMovementActivity. It works directly on the
 * activity's Movement: it fetches or creates the table map for its round inside roundList, mirrors
 * that map into a list for the adapter, and writes each new Table into the map, so the activity
 * sees the change at once. The add dialog builds its choices from the movement's pair count and
 * the tables already placed in this round. It hides the next-seat fields when the round equals the
 * movement's round value.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.CreateMovementActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.MovementTableListAdapter;
import com.cylatra.abdur.bridgepocket.object.Movement;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One round of the movement creator. Its tables live in the activity's movement, under
 * roundList.get(round), keyed by table number; the add button puts new tables there.
 */
public class MovementCreatorRoundFragment extends Fragment {

    private static final String KEY_ROUND = "round";
    /**
     * Taken from the activity, not copied, so the fragment, the activity and the adapter share one
     * object.
     */
    private Movement movement;
    private String round;
    /**
     * The same map object held in roundList, so every put here changes the movement.
     */
    private Map<String, Table> tableMap;
    /**
     * A list of the map's values for the adapter; HashMap order applies, so rows need not follow
     * table number.
     */
    private final List<Table> tableList = new ArrayList<>();
    private MovementTableListAdapter adapter;

    public static MovementCreatorRoundFragment newInstance(String round) {
        MovementCreatorRoundFragment f = new MovementCreatorRoundFragment();
        Bundle b = new Bundle();
        b.putString(KEY_ROUND, round);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_movement_round, container, false);

        // Requires the host to be CreateMovementActivity.
        movement = ((CreateMovementActivity) requireActivity()).movement;
        round = requireArguments().getString(KEY_ROUND);
        tableMap = movement.getRoundList().get(round);
        // A round with no tables yet gets an empty map registered in the movement, so later
        // additions land there.
        if (tableMap == null) {
            tableMap = new HashMap<>();
            movement.getRoundList().put(round, tableMap);
        }
        // Cleared first because the field outlives a recreated view and would otherwise collect
        // duplicates.
        tableList.clear();
        tableList.addAll(tableMap.values());

        RecyclerView rv = rootView.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the movement, the map and the list, so it can change the same
        // shared data.
        adapter = new MovementTableListAdapter(getContext(), movement, tableMap, tableList, round);
        rv.setAdapter(adapter);

        rootView.findViewById(R.id.fab).setOnClickListener(v -> showDialogAdd());
        return rootView;
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> values) {
        ArrayAdapter<String> a = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, values);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /**
     * Adds a table of this round: a free table number, two pairs not seated yet, the set, and
     * (before the last round) where each pair goes next, as "US<table>" or "TB<table>".
     */
    public void showDialogAdd() {
        final AlertDialog dialog = new AlertDialog.Builder(requireContext()).create();
        View v = getLayoutInflater().inflate(R.layout.dialog_movement_add_table, null);

        Spinner tableSpinner = v.findViewById(R.id.spinnerTable);
        Spinner nsSpinner = v.findViewById(R.id.spinnerNS);
        Spinner ewSpinner = v.findViewById(R.id.spinnerEW);
        EditText etSet = v.findViewById(R.id.etSet);
        Spinner nextNSPosition = v.findViewById(R.id.spinnerNextNSPosition);
        Spinner nextNSTable = v.findViewById(R.id.spinnerNextNSTable);
        Spinner nextEWPosition = v.findViewById(R.id.spinnerNextEWPosition);
        Spinner nextEWTable = v.findViewById(R.id.spinnerNextEWTable);
        Button btnSetMin = v.findViewById(R.id.btnSetMin);
        Button btnSetPlus = v.findViewById(R.id.btnSetPlus);
        Button btnAdd = v.findViewById(R.id.btnAdd);

        // The set starts at 1; the minus and plus buttons keep it between 1 and the movement's set
        // count.
        etSet.setText("1");

        // Tables 1 to pairs / 2; those already set in this round are not offered again.
        int pairs = Integer.parseInt(movement.getPairs());
        // tables holds every table number for the next-seat spinners, while freeTables leaves out
        // those already placed. Integer division: "9" pairs give tables 1 to 4.
        List<String> tables = new ArrayList<>();
        List<String> freeTables = new ArrayList<>();
        for (int i = 1; i <= pairs / 2; i++) {
            tables.add(String.valueOf(i));
            if (!tableMap.containsKey(String.valueOf(i))) {
                freeTables.add(String.valueOf(i));
            }
        }
        // A pair counts as seated if it is US or TB at any table of this round; with table 1
        // holding 3 against 7, pairs 3 and 7 are not offered.
        List<String> freePairs = new ArrayList<>();
        for (int i = 1; i <= pairs; i++) {
            String p = String.valueOf(i);
            boolean seated = false;
            for (Table t : tableMap.values()) {
                seated = seated || p.equals(t.getUS()) || p.equals(t.getTB());
            }
            if (!seated) {
                freePairs.add(p);
            }
        }
        tableSpinner.setAdapter(spinnerAdapter(freeTables));
        ArrayAdapter<String> pairAdapter = spinnerAdapter(freePairs);
        // Both sides share one list of pairs, so the same pair can be picked for NS and EW; the
        // add button checks for that.
        nsSpinner.setAdapter(pairAdapter);
        ewSpinner.setAdapter(pairAdapter);

        List<String> positions = Arrays.asList("NS", "EW");
        nextNSPosition.setAdapter(spinnerAdapter(positions));
        nextNSTable.setAdapter(spinnerAdapter(tables));
        nextEWPosition.setAdapter(spinnerAdapter(positions));
        // The EW pair's next position defaults to "EW".
        nextEWPosition.setSelection(1);
        nextEWTable.setAdapter(spinnerAdapter(tables));

        // After the last round nobody moves on, so its tables get no next seats.
        boolean lastRound = round.equals(movement.getRound());
        if (lastRound) {
            // The labels and divider lines of the next-seat section are hidden along with the
            // spinners.
            for (int id : new int[]{R.id.tvNextNS, R.id.tvNextEW, R.id.line3, R.id.line4}) {
                v.findViewById(id).setVisibility(View.GONE);
            }
            for (Spinner s : new Spinner[]{nextNSPosition, nextNSTable, nextEWPosition, nextEWTable}) {
                s.setVisibility(View.GONE);
            }
        }

        // Text that is not a number resets to "1"; otherwise the value goes down by one but never
        // below 1.
        btnSetMin.setOnClickListener(clicked -> {
            int set;
            try {
                set = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                etSet.setText("1");
                return;
            }
            if (set > 1) {
                etSet.setText(String.valueOf(set - 1));
            }
        });

        btnSetPlus.setOnClickListener(clicked -> {
            int set;
            try {
                set = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                etSet.setText("1");
                return;
            }
            // The upper bound is the movement's set count, parsed on each tap.
            if (set < Integer.parseInt(movement.getSets())) {
                etSet.setText(String.valueOf(set + 1));
            }
        });

        btnAdd.setOnClickListener(clicked -> {
            // Nothing to add once every table of the round is set.
            if (tableSpinner.getSelectedItem() == null) {
                dialog.dismiss();
                return;
            }
            String tableNum = tableSpinner.getSelectedItem().toString();
            String us = nsSpinner.getSelectedItem().toString();
            String tb = ewSpinner.getSelectedItem().toString();
            // A pair cannot sit on both sides; the warning leaves the add dialog open.
            if (us.equals(tb)) {
                new AlertDialog.Builder(requireContext())
                        .setMessage("NS and EW has a same number")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            Table row = new Table();
            row.setTableNum(tableNum);
            row.setUS(us);
            row.setTB(tb);
            // The set is stored as the field's text.
            row.setSet(etSet.getText().toString());
            if (!lastRound) {
                // A next seat is encoded as "US" for spinner position 0 (NS) or "TB" for position
                // 1 (EW), followed by the table number: EW at table 3 gives "TB3".
                row.setNextUS((nextNSPosition.getSelectedItemPosition() == 0 ? "US" : "TB") + nextNSTable.getSelectedItem());
                row.setNextTB((nextEWPosition.getSelectedItemPosition() == 0 ? "US" : "TB") + nextEWTable.getSelectedItem());
            }
            // Keyed by table number; only free numbers are offered, so this adds a new entry
            // rather than replacing one.
            tableMap.put(tableNum, row);
            tableList.clear();
            // The list is rebuilt from the map so the adapter shows the same set of tables the
            // movement holds.
            tableList.addAll(tableMap.values());
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });

        // The layout is attached before show so the dialog opens with its content.
        dialog.setView(v);
        dialog.show();
    }
}
