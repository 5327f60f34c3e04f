/*
 * Shows and edits one round of a movement. Each row lists a table's number, its US and TB pairs,
 * its set, and where each pair sits in the next round. A long press opens an edit dialog. Saving
 * builds a new Table from the dialog, links it to the neighbouring rounds in
 * movement.getRoundList() through their next-seat fields, and stores it in tableMap under its
 * table number. tableList is then rebuilt from tableMap. Both collections are the caller's own
 * objects, held by reference, so every edit changes them in place.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Movement;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MovementTableListAdapter extends RecyclerView.Adapter<MovementTableListAdapter.ViewHolder> {
    
    /**
     * Supplies the pair and set counts for the dialog and the round list used to link neighbouring
     * rounds.
     */
    private Movement movement;
    /**
     * Tables of the round being edited, keyed by table number, which is the source that tableList
     * is rebuilt from.
     */
    private Map<String, Table> tableMap;
    private List<Table> tableList;
    /**
     * Current round number as a string, "1" for the first round. It is parsed to find the
     * neighbouring rounds and compared with the round list's size to detect the last round.
     */
    private String round;

    private Context context;

    public MovementTableListAdapter(Context context, Movement movement, Map<String, Table> tableMap, List<Table> tableList, String round) {
        this.context = context;
        this.movement = movement;
        this.tableMap = tableMap;
        this.tableList = tableList;
        this.round = round;
    }

    @NonNull
    @Override
    public MovementTableListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_movement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovementTableListAdapter.ViewHolder holder, int position) {
        final Table table = tableList.get(position);
        holder.tvTable.setText(table.getTableNum());
        holder.tvUs.setText(table.getUS());
        holder.tvTb.setText(table.getTB());
        holder.tvBoard.setText(table.getSet());

        // Next seats are stored as "US<table>" or "TB<table>"; shown as NS/EW plus table number
        String nextUs = null;
        if (table.getNextUS() != null) {
            // Only the first character is tested, so any value not starting with 'U' shows as EW.
            // substring(2) drops the two-letter prefix, so "TB3" becomes "EW3".
            nextUs = table.getNextUS().charAt(0) == 'U' ? "NS" : "EW";
            nextUs += table.getNextUS().substring(2);
        }
        String nextTb = null;
        if (table.getNextTB() != null) {
            nextTb = table.getNextTB().charAt(0) == 'U' ? "NS" : "EW";
            nextTb += table.getNextTB().substring(2);
        }
        // Missing next seats are set to blank text so that a recycled row does not keep a value
        // from an earlier bind.
        if (nextUs == null) nextUs = "";
        if (nextTb == null) nextTb = "";
        holder.tvNextUs.setText(nextUs);
        holder.tvNextTb.setText(nextTb);

        // A long press, not a tap, opens the editor, and returning true consumes the event.
        holder.itemView.setOnLongClickListener(v -> {
            showDialogEdit(table);
            return true;
        });
    }

    /**
     * Builds the edit dialog for an existing table, filled in with its table number (locked), its
     * pairs and its set. Save replaces the table's entry in tableMap and Delete removes it; both
     * refresh the list and close the dialog.
     */
    public void showDialogEdit(final Table table) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        Activity activity = (Activity) context;
        // The context is cast to Activity to get its inflater, so this adapter must be built with
        // an Activity context, or the cast throws ClassCastException.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_movement_add_table, null);

        final Spinner tableSpinner = view.findViewById(R.id.spinnerTable);
        final Spinner nsSpinner = view.findViewById(R.id.spinnerNS);
        final Spinner ewSpinner = view.findViewById(R.id.spinnerEW);
        final EditText setEditText = view.findViewById(R.id.etSet);
        Button btnSetMin = view.findViewById(R.id.btnSetMin);
        Button btnSetPlus = view.findViewById(R.id.btnSetPlus);
        Button btnAdd = view.findViewById(R.id.btnAdd);
        Button btnDelete = view.findViewById(R.id.btnDelete);

        btnAdd.setText("Save");
        btnDelete.setVisibility(View.VISIBLE);

        setEditText.setText(table.getSet());

        List<String> spinnerArray =  new ArrayList<>();
        // The table spinner offers 1 to pairs/2 using integer division; for example, 9 pairs give
        // tables 1 to 4.
        int mNum = 0;
        while (mNum < (Integer.parseInt(movement.getPairs()) / 2)) {
            mNum += 1;
            spinnerArray.add(String.valueOf(mNum));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableSpinner.setAdapter(adapter);
        // The selection is matched by string, so the stored table number must have the same
        // decimal form as the list entries.
        tableSpinner.setSelection(spinnerArray.indexOf(table.getTableNum()));
        // The spinner is locked, so Save writes under the number the dialog opened with and
        // overwrites that entry.
        tableSpinner.setEnabled(false);

        // Offer only pairs not seated at another table (pairs of this table stay selectable)
        List<String> pairArray =  new ArrayList<>();
        int pNum = 0;
        while (pNum < Integer.parseInt(movement.getPairs())) {
            pNum += 1;
            String p = String.valueOf(pNum);
            boolean available = true;
            // Once available is false it stays false. For example, with 4 pairs, where another table
            // seats 1 and 2 and this table seats 3 and 4, only 3 and 4 are offered.
            for (String key : tableMap.keySet()) {
                if (available &&
                        ((p.equals(tableMap.get(key).getUS()) || (p.equals(tableMap.get(key).getTB()))) &&
                        (!p.equals(table.getUS()) && !p.equals(table.getTB())))) {
                    available = false;
                }
            }
            if (available) {
                pairArray.add(p);
            }
        }

        ArrayAdapter<String> pairAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, pairArray);
        pairAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one list, so NS and EW can pick the same pair; Save rejects that
        // choice with a message.
        nsSpinner.setAdapter(pairAdapter);
        ewSpinner.setAdapter(pairAdapter);
        nsSpinner.setSelection(pairArray.indexOf(table.getUS()));
        ewSpinner.setSelection(pairArray.indexOf(table.getTB()));

        btnSetMin.setOnClickListener(v -> {
            // Empty text is ignored. Otherwise the minus and plus buttons keep the set between 1
            // and movement.getSets(); with 4 sets, pressing plus at "4" leaves it at 4.
            if (setEditText.getText().toString().isEmpty()) return;
            int set = Integer.parseInt(setEditText.getText().toString());
            if (set > 1) {
                set -= 1;
                setEditText.setText(String.valueOf(set));
            }
        });

        btnSetPlus.setOnClickListener(v -> {
            if (setEditText.getText().toString().isEmpty()) return;
            int set = Integer.parseInt(setEditText.getText().toString());
            if (set < Integer.parseInt(movement.getSets())) {
                set += 1;
                setEditText.setText(String.valueOf(set));
            }
        });

        btnAdd.setOnClickListener(v -> {
            String newTableNum = tableSpinner.getSelectedItem().toString();
            String newUs = nsSpinner.getSelectedItem().toString();
            String newTb = ewSpinner.getSelectedItem().toString();
            if (newUs.equals(newTb)) {
                new AlertDialog.Builder(context)
                        .setMessage("NS and EW has a same number")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            Table row = new Table();
            row.setTableNum(newTableNum);
            row.setUS(newUs);
            row.setTB(newTb);
            row.setSet(setEditText.getText().toString());

            // After the first round, each table of the previous round whose pair now sits at this
            // table gets its next seat pointed here. A previous US or TB pair equal to newUs gets
            // "US" plus this table number, and one equal to newTb gets "TB" plus it. For example,
            // if round 2 table 3 is saved with US 5 and TB 2, a round-1 table that had pair 2 as
            // US gets nextUS "TB3". Every table in that round needs non-null US and TB values,
            // because equals is called on them.
            if (!round.equals("1")) {
                Map<String, Table> prevRound = movement.getRoundList().get(
                        String.valueOf(Integer.parseInt(round) - 1));

                if (prevRound != null) {
                    for (String key : prevRound.keySet()) {
                        Table tbl = prevRound.get(key);
                        if (tbl == null) continue;
                        if (tbl.getUS().equals(newUs)) {
                            tbl.setNextUS("US" + newTableNum);
                        } else if (tbl.getUS().equals(newTb)) {
                            tbl.setNextUS("TB" + newTableNum);
                        }
                        if (tbl.getTB().equals(newUs)) {
                            tbl.setNextTB("US" + newTableNum);
                        } else if (tbl.getTB().equals(newTb)) {
                            tbl.setNextTB("TB" + newTableNum);
                        }
                    }
                }
            }

            // Unless this is the last round (round equals the number of rounds), the new row's own
            // next seats come from the following round. If newUs sits as US at table 4 there,
            // nextUS becomes "US4"; if newTb sits as TB at table 4, nextTB becomes "TB4". In the
            // last round the row keeps no next seats, so those columns show blank.
            if (!round.equals(String.valueOf(movement.getRoundList().size()))) {
                Map<String, Table> nextRound = movement.getRoundList().get(
                        String.valueOf(Integer.parseInt(round) + 1));

                if (nextRound != null) {
                    for (String key : nextRound.keySet()) {
                        Table tbl = nextRound.get(key);
                        if (tbl == null) continue;
                        if (tbl.getUS().equals(newUs)) {
                            row.setNextUS("US" + tbl.getTableNum());
                        } else if (tbl.getUS().equals(newTb)) {
                            row.setNextTB("US" + tbl.getTableNum());
                        }
                        if (tbl.getTB().equals(newUs)) {
                            row.setNextUS("TB" + tbl.getTableNum());
                        } else if (tbl.getTB().equals(newTb)) {
                            row.setNextTB("TB" + tbl.getTableNum());
                        }
                    }
                }
            }

            // put replaces the entry with the same table number, so the old Table object is
            // dropped and only the fields copied into row remain.
            tableMap.put(newTableNum, row);
            loadTableList();
            dialog.dismiss();
        });

        btnDelete.setOnClickListener(v -> {
            // The table is removed by its original number. The previous round's next-seat links to
            // it are left unchanged.
            tableMap.remove(table.getTableNum());
            loadTableList();
            dialog.dismiss();
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Rebuilds the displayed list in tableMap's iteration order, which depends on the Map type the
     * caller passed. notifyDataSetChanged then rebinds every row.
     */
    private void loadTableList() {
        tableList.clear();
        for (String key : tableMap.keySet()) {
            tableList.add(tableMap.get(key));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tableList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTable;
        public TextView tvUs;
        public TextView tvTb;
        public TextView tvBoard;
        public TextView tvNextUs;
        public TextView tvNextTb;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTable = itemView.findViewById(R.id.tvTableNum);
            tvUs = itemView.findViewById(R.id.tvNS);
            tvTb = itemView.findViewById(R.id.tvEW);
            tvBoard = itemView.findViewById(R.id.tvBoard);
            tvNextUs = itemView.findViewById(R.id.tvNextNS);
            tvNextTb = itemView.findViewById(R.id.tvNextEW);
        }
    }
}
