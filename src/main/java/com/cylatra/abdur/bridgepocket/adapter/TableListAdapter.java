/*
 * Lists the tables of one round of a movement. For an admin in a Swiss movement, a long press on a
 * row opens a dialog to edit or delete that table. The constructor stores the caller's lists and
 * maps and reads tournament settings from the hosting Activity's Intent. Saving sends one
 * multi-path updateChildren call covering the movement entry, an optional bye score and, if
 * confirmed, the table device node. Deleting first runs checkOnTableDevice to decide whether the
 * device node under /table is removed too.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableListAdapter extends RecyclerView.Adapter<TableListAdapter.ViewHolder> {
    /**
     * Rows shown by the RecyclerView; the bind position indexes straight into this list.
     */
    private List<Table> mTableList;
    /**
     * Only its size is read: the edit dialog offers table and pair numbers from it, with size + 1
     * standing for the bye.
     */
    private List<Pair> pairList;
    /**
     * Tables already placed in this round; the edit dialog scans its values to hide table and pair
     * numbers that are taken, so only the values matter here.
     */
    private Map<String, Table> tableMap;
    /**
     * Looked up by the selected pair number string to find the pair seated against the bye.
     */
    private Map<String, Pair> pairMap;
    private Context context;
    private DatabaseReference databaseReference;
    /**
     * round is both the shown round and the path segment for every movement write; boardPerSet is
     * parsed as an int when a table is saved.
     */
    private String round, tourId, movement, scoring, boardPerSet;
    private boolean isAdmin;

    public TableListAdapter(Context context, List<Table> tableList, List<Pair> pairList, String round,
                            Map<String, Table> tableMap, Map<String, Pair> pairMap) {
        this.mTableList = tableList;
        this.context = context;
        this.pairList = pairList;
        this.round = round;
        this.tableMap = tableMap;
        this.pairMap = pairMap;

        // Root reference; every write below uses an absolute path from here.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The cast means the adapter must be built with an Activity as its Context, else a
        // ClassCastException is thrown here.
        tourId = ((Activity)context).getIntent().getStringExtra("ID");
        isAdmin = ((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false);
        movement = ((Activity)context).getIntent().getStringExtra("MOVEMENT");
        scoring = ((Activity)context).getIntent().getStringExtra("SCORING");
        boardPerSet = ((Activity)context).getIntent().getStringExtra("BOARD");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTable, tvUs, tvTb, tvBoard, tvNextUs, tvNextTb;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTable = itemView.findViewById(R.id.tvTableNum);
            tvUs = itemView.findViewById(R.id.tvNS);
            tvTb = itemView.findViewById(R.id.tvEW);
            tvBoard = itemView.findViewById(R.id.tvBoard);
            tvNextUs = itemView.findViewById(R.id.tvNextNS);
            tvNextTb = itemView.findViewById(R.id.tvNextEW);
        }
    }

    @NonNull
    @Override
    public TableListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_movement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TableListAdapter.ViewHolder holder, int position) {
        Table table = mTableList.get(position);
        holder.tvTable.setText(table.getTableNum());
        holder.tvUs.setText(table.getUS());
        holder.tvTb.setText(table.getTB());
        holder.tvBoard.setText(table.getSet());

        String US = table.getNextUS();
        String TB = table.getNextTB();

        // A next-position code keeps its text from index 2 on, and its first letter picks the
        // side, so "US3" shows as "NS3" and "TB5" as "EW5". Any first letter other than 'U' maps
        // to EW, and a code must be at least two characters long.
        if (table.getNextUS() != null || table.getNextTB() != null){
            if (US != null) US = US.charAt(0) == 'U' ? "NS" + US.substring(2) : "EW" + US.substring(2);
            if (TB != null) TB = TB.charAt(0) == 'U' ? "NS" + TB.substring(2) : "EW" + TB.substring(2);
        }
        holder.tvNextUs.setText(US);
        holder.tvNextTb.setText(TB);

        // The condition uses only adapter-wide values, so either every row gets the long press or
        // none does. Returning false leaves the event unconsumed.
        if (isAdmin && movement.contains("swiss_")){
            holder.itemView.setOnLongClickListener(v -> {
                showDialogEdit(table);
                return false;
            });
        }
    }

    /**
     * Reuses the add-table layout, turning its add button into Save and showing Delete. The table
     * number is fixed, while the two pairs and the lowest board can change. Nothing is written
     * until Save or Delete is pressed.
     */
    public void showDialogEdit(Table table) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Created before its view is set, because the Save and Delete handlers close over it to
        // dismiss it after a successful write.
        AlertDialog dialog = alertDialog.create();
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_movement_add_table, null);

        Spinner spinnerTable = dialogView.findViewById(R.id.spinnerTable);
        Spinner spinnerNS = dialogView.findViewById(R.id.spinnerNS);
        Spinner spinnerEW = dialogView.findViewById(R.id.spinnerEW);
        TextView tvSet = dialogView.findViewById(R.id.tvSet);
        EditText etSet = dialogView.findViewById(R.id.etSet);
        TextView tvNextNS = dialogView.findViewById(R.id.tvNextNS);
        TextView tvNextEW = dialogView.findViewById(R.id.tvNextEW);
        Spinner spinnerNextNSPosition = dialogView.findViewById(R.id.spinnerNextNSPosition);
        Spinner spinnerNextNSTable = dialogView.findViewById(R.id.spinnerNextNSTable);
        Spinner spinnerNextEWPosition = dialogView.findViewById(R.id.spinnerNextEWPosition);
        Spinner spinnerNextEWTable = dialogView.findViewById(R.id.spinnerNextEWTable);
        Button btnSetMin = dialogView.findViewById(R.id.btnSetMin);
        Button btnSetPlus = dialogView.findViewById(R.id.btnSetPlus);
        Button btnAdd = dialogView.findViewById(R.id.btnAdd);
        Button btnDelete = dialogView.findViewById(R.id.btnDelete);
        View line3 = dialogView.findViewById(R.id.line3);
        View line4 = dialogView.findViewById(R.id.line4);

        btnAdd.setText("Save");
        btnDelete.setVisibility(View.VISIBLE);

        // Swiss movements have no fixed next positions, so those controls are hidden and the set
        // field holds the lowest board number instead.
        if (movement.contains("swiss_")){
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

        // Keeps the text before the first " - ", so a set shown as "5 - 8" seeds "5"; a value
        // without " - " is used whole.
        etSet.setText(table.getSet().split(" - ")[0]);

        //Table Spinner
        List<String> list =new ArrayList<>();
        // Offers table numbers 1 to (pairs + 1) / 2, one table per two pairs counting the bye.
        // With integer division, 7 pairs gives 4 tables and 6 pairs gives 3.
        for (int i = 0; i < (pairList.size()+1)/2; i++) {
            String item=String.valueOf(i+1);
            boolean isFree = true;
            // isFree turns false once any placed table has this number, and then stays false,
            // because the continue only skips while it is still true.
            for (String key : tableMap.keySet()){
                if (isFree && !item.equals(tableMap.get(key).getTableNum())) continue;
                isFree = false;
            }

            // Numbers held by other tables are dropped, but this table's own number stays so the
            // spinner can show it.
            if (!isFree && !item.equals(table.getTableNum())) continue;

            list.add(item);
        }
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTable.setAdapter(dataAdapter);
        spinnerTable.setSelection(list.indexOf(table.getTableNum()));
        // Disabled because Save always writes under the Table's original number, never the
        // spinner's value.
        spinnerTable.setEnabled(false);

        //Pair Spinner
        List<String> list2 =new ArrayList<>();
        // Pair numbers run from 1 to pairs + 1, the last being the bye; with 7 pairs the
        // candidates are "1" to "8".
        for (int i = 0; i < pairList.size()+1; i++) {
            String item=String.valueOf(i+1);

            boolean isFree = true;
            for (String key : tableMap.keySet()){
                // Same latch as the table loop: a number counts as taken once any placed table
                // holds it as US or TB.
                if ((isFree && !(item.equals(tableMap.get(key).getUS()) || item.equals(tableMap.get(key).getTB())))) continue;
                isFree = false;
            }

            // Taken numbers are dropped unless this table holds them, so both current pairs stay
            // selectable and can be swapped.
            if (!isFree && !(item.equals(table.getUS()) || item.equals(table.getTB()))) {
                continue;
            }

            list2.add(item);
        }

        ArrayAdapter<String> dataAdapter2;
        dataAdapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNS.setAdapter(dataAdapter2);
        // One adapter feeds both spinners, so NS and EW can pick the same number; Save rejects
        // that case.
        spinnerEW.setAdapter(dataAdapter2);
        spinnerNS.setSelection(list2.indexOf(table.getUS()));
        spinnerEW.setSelection(list2.indexOf(table.getTB()));

        btnSetMin.setOnClickListener(v -> {
            int num;
            try {
                num = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // The lowest board never goes below 1, and text that isn't a number makes the button
            // do nothing.
            if (num > 1) {
                num--;
                etSet.setText(String.valueOf(num));
            }
        });

        btnSetPlus.setOnClickListener(v -> {
            int num;
            try {
                num = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // No upper bound is applied to the lowest board.
            num++;
            etSet.setText(String.valueOf(num));
        });

        btnAdd.setOnClickListener(v -> {
            // Always the table's own number, matching the disabled spinner.
            String tableNum = table.getTableNum();
            String US = spinnerNS.getSelectedItem().toString();
            String TB = spinnerEW.getSelectedItem().toString();

            if (US.equals(TB)){
                new AlertDialog.Builder(context)
                        .setMessage("NS and EW has a same number")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            StringBuilder setText;

            int boardStart;
            try {
                boardStart = Integer.parseInt(etSet.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(context, "Lowest board must be a number", Toast.LENGTH_SHORT).show();
                return;
            }
            // The set covers boardPerSet consecutive boards from the lowest one. With 4 per set
            // and lowest 5, boardEnd is 8 and the text becomes "5,6,7,8". With 1 per set the loop
            // doesn't run and only "5" is written.
            int boardEnd = Integer.parseInt(boardPerSet) + boardStart - 1;

            setText = new StringBuilder();

            for (int i = boardStart; i < boardEnd; i++){
                setText.append(i).append(",");
            }
            setText.append(boardEnd);

            // Keys are absolute paths, so a single updateChildren call applies them all as one
            // atomic update.
            Map<String, Object> updates = new HashMap<>();

            updates.put("/movements/" + movement + "/" + round + "/" + tableNum + "/US", US);
            updates.put("/movements/" + movement + "/" + round + "/" + tableNum + "/TB", TB);
            updates.put("/movements/" + movement + "/" + round + "/" + tableNum + "/set", setText.toString());

            // Number pairs + 1 is the bye, so the pair seated against it sits out this round.
            // Both sides cannot hold it, because equal picks were rejected.
            Pair pair = null;
            if (US.equals(String.valueOf(pairList.size()+1))){
                pair = pairMap.get(TB);
            }

            if (TB.equals(String.valueOf(pairList.size()+1))){
                pair = pairMap.get(US);
            }

            // Under VP scoring, the pair sitting out gets 0 IMPs each way and 12.0 VP for this
            // round.
            if (scoring.equals("VPs") && pair != null){
                updates.put("/swissPairScores/" + tourId + "/" + pair.getPairId() + "/" + round + "/impWe", 0);
                updates.put("/swissPairScores/" + tourId + "/" + pair.getPairId() + "/" + round + "/impThey", 0);
                updates.put("/swissPairScores/" + tourId + "/" + pair.getPairId() + "/" + round + "/vp", 12.0);
            }

            // Both buttons end in a dismiss, and the dismiss listener sends the update, so the
            // movement entry is written whichever is chosen. A cancel, such as a back press, also
            // dismisses and so also writes. Yes first adds the table device paths to the same map.
            new AlertDialog.Builder(context)
                    .setTitle("Write to Table Device?")
                    .setMessage("Do you want to write this to table device?")
                    .setNegativeButton("Just Movement", (d, which) -> d.dismiss())
                    .setPositiveButton("Yes", (d, which) -> {
                        //Table Device
                        updates.put("/table/" + tourId + "/" + tableNum + "/US", US);
                        updates.put("/table/" + tourId + "/" + tableNum + "/TB", TB);
                        updates.put("/table/" + tourId + "/" + tableNum + "/round", round);
                        updates.put("/table/" + tourId + "/" + tableNum + "/board", setText.toString());
                        // Writing to the device also marks its table as running.
                        updates.put("/table/" + tourId + "/" + tableNum + "/status", "running");
                        // The puts come before this dismiss so the map is complete when the
                        // dismiss listener sends it.
                        d.dismiss();
                    })
                    .setOnDismissListener(d -> {
                        // Not cancelable, so the user waits for the write's result.
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("Saving Table " + tableNum);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                            progressDialog.dismiss();
                            if (task.isSuccessful()) {
                                // Only a successful write closes the edit dialog; on failure it
                                // stays open with its choices for another try.
                                dialog.dismiss();
                                Toast.makeText(context, "Saving Table Successful", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Saving Table Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).create().show();
        });

        btnDelete.setOnClickListener(v -> {
            String tableNum = table.getTableNum();
            Map<String, Object> updates = new HashMap<>();
            // A null value in updateChildren deletes that node, here the whole table entry in this
            // round's movement.
            updates.put("/movements/" + movement + "/" + round + "/" + tableNum, null);

            // Shown before the device check because both the check and the write finish
            // asynchronously.
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting Table " + tableNum);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The device node is added to the deletion only when it still shows this round, so a
            // device already on another round keeps its data.
            checkOnTableDevice(tableNum, onDevice -> {
                if (onDevice) {
                    updates.put("/table/" + tourId + "/" + tableNum, null);
                }
                databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        dialog.dismiss();
                        Toast.makeText(context, "Deleting Table Successful", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Deleting Table Failed", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Runs a transaction on /table/{tourId}/{tableNum}/round as a read-and-compare. It commits the
     * value unchanged when it equals this adapter's round, and aborts otherwise, including when
     * the node is missing. The callback gets true only on a commit; an abort or a DatabaseError
     * both give false.
     */
    private void checkOnTableDevice(String tableNum, ObjectCallback<Boolean> callback){
        databaseReference.child("table").child(tourId).child(tableNum).child("round")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        String value = mutableData.getValue(String.class);
                        if (value != null && value.equals(round)){
                            return Transaction.success(mutableData); //this is current round
                        } else {
                            return Transaction.abort(); //this is past round
                        }
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                        if (committed) {
                            callback.onCallback(true); //delete from table device
                        } else {
                            callback.onCallback(false); //no need to delete from table device
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mTableList.size();
    }
}
