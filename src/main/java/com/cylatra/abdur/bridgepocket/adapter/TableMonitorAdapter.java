/*
 * Shows the live state of each table device node and lets an admin change it. Each row shows
 * "<Status> Round <n>", the remaining boards, and a played/total badge tinted by ColorPercentage
 * from colorPrimary through orange_a700 to red_a700 as the share of boards left grows. An admin
 * long press opens a popup that either writes the node's status or opens the round dialog. That
 * dialog's Save calls updateTableToSelectedRound, which rebuilds the node from the movement entry
 * of the chosen round. Tournament settings come from the hosting Activity's Intent, so the Context
 * must be an Activity.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableMonitorAdapter extends RecyclerView.Adapter<TableMonitorAdapter.ViewHolder> {
    private Context context;
    private DatabaseReference databaseReference;
    private List<Table> tableList;
    /**
     * maxRound caps the round dialog's plus button, and boardPer with lowestBoard turns a set
     * number into board numbers.
     */
    private String tourId, movement, maxRound, boardPer;
    private boolean isAdmin;
    private long lowestBoard;

    public TableMonitorAdapter(Context context, List<Table> tableList) {
        this.tourId = ((Activity)context).getIntent().getStringExtra("ID");
        this.movement = ((Activity)context).getIntent().getStringExtra("MOVEMENT");
        this.isAdmin = ((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false);
        this.boardPer = ((Activity)context).getIntent().getStringExtra("BOARD");
        this.maxRound = ((Activity)context).getIntent().getStringExtra("MAX_ROUND");
        // With no LOW extra the lowest board defaults to 1.
        this.lowestBoard = ((Activity)context).getIntent().getLongExtra("LOW", 1);

        this.context = context;
        this.tableList = tableList;
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_table_monitor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TableMonitorAdapter.ViewHolder holder, int position) {
        Table table = tableList.get(position);
        holder.tvTableNum.setText(table.getTableNum());

        // Capitalizes the first letter of the status, so "running" in round "3" shows "Running
        // Round 3"; the status must be non-empty.
        String status = table.getStatus().substring(0, 1).toUpperCase() + table.getStatus().substring(1) + " Round " + table.getRound();
        holder.tvTitle.setText(status);

        if (isAdmin){
            holder.itemView.setOnLongClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                popupMenu.inflate(R.menu.list_table_monitor);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int id = menuItem.getItemId();

                    if (id == R.id.menuSetRunning){
                        new AlertDialog.Builder(context)
                                .setTitle("Set as Running?")
                                .setMessage("Do you want to set this table to running, and player can edit the scores in this table?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Yes", ((dialog, which) -> {
                                    // Only the status child is written, so the round and boards
                                    // stay as they are.
                                    databaseReference.child("table").child(tourId).child(table.getTableNum()).child("status").setValue("running");
                                    dialog.dismiss();
                                })).create().show();
                        return true;
                    }

                    if (id == R.id.menuSetEnded){
                        new AlertDialog.Builder(context)
                                .setTitle("Set as Ended?")
                                .setMessage("Do you want to set this table to ended, and player cannot edit the scores in this table?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Yes", ((dialog, which) -> {
                                    databaseReference.child("table").child(tourId).child(table.getTableNum()).child("status").setValue("ended");
                                    dialog.dismiss();
                                })).create().show();
                        return true;
                    }

                    if (id == R.id.menuSetRound){
                        showDialogEditRound(table);
                        return true;
                    }

                    return false;
                });
                popupMenu.show();
                // Returning false leaves the long press unconsumed.
                return false;
            });
        }

        // Without a remaining list, the description and progress are cleared.
        if (table.getBoardRemainingList() == null){
            holder.tvDescription.setText("");
            holder.tvBoardProgress.setText("");
            // Holders are reused, so a tint left from an earlier row must be removed. The
            // long-press menu above is already set, so rows without boards still get it.
            holder.tvBoardProgress.setBackgroundTintList(null);
            return;
        }

        // The total is the count of comma-separated entries, e.g. "5,6,7,8" gives 4.
        String[] boards = table.getBoard().split(",");
        StringBuilder sb = new StringBuilder();
        for (String s : table.getBoardRemainingList()){
            sb.append(s).append(", ");
        }

        if (table.getBoardRemainingList().size() > 0){
            // Strips the trailing ", ", so ["7","8"] shows "7, 8"; an empty list shows "Board
            // Completed" instead.
            sb.delete(sb.length() - 2, sb.length());
        } else {
            sb = new StringBuilder("Board Completed");
        }

        holder.tvDescription.setText(sb);

        // Played over total: with 2 of 4 boards left this gives "2/4".
        String boardProgressStr = boards.length - table.getBoardRemainingList().size() + "/" + boards.length;
        holder.tvBoardProgress.setText(boardProgressStr);

        int boardsPlayed = boards.length - table.getBoardRemainingList().size();
        float per = (float) boardsPlayed / boards.length;
        // The color takes the share still to play. With 2 of 4 left, per is 0.5 and getColor(0.5)
        // gives the second color; all played gives getColor(0), the first color; none played gives
        // getColor(1), the third. Each bind makes a new ColorPercentage, which resolves its colors
        // from context.
        holder.tvBoardProgress.setBackgroundTintList(ColorStateList.valueOf(new ColorPercentage().getColor(1 - per)));
    }

    public void showDialogEditRound(Table table){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_pair_edit_round, null);
        EditText etCurrentRound = dialogView.findViewById(R.id.etCurrentRound);
        Button btnRoundMin = dialogView.findViewById(R.id.btnCurrentRoundMin);
        Button btnRoundPlus = dialogView.findViewById(R.id.btnCurrentRoundPlus);
        Button btnSave = dialogView.findViewById(R.id.btnSave);

        btnSave.setText("Set Round");

        etCurrentRound.setText(table.getRound());

        btnRoundPlus.setOnClickListener(v -> {
            int num;
            try {
                num = Integer.parseInt(etCurrentRound.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // Plus stops at maxRound and minus at 1; text that isn't a number makes either button
            // do nothing.
            if (num < Integer.parseInt(maxRound)){
                num++;
                etCurrentRound.setText(String.valueOf(num));
            }
        });

        btnRoundMin.setOnClickListener(v -> {
            int num;
            try {
                num = Integer.parseInt(etCurrentRound.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (num > 1){
                num--;
                etCurrentRound.setText(String.valueOf(num));
            }
        });

        // With a round typed in, the dialog closes at once. The write happens later with no
        // feedback.
        btnSave.setOnClickListener(v -> {
            // Only blank input is stopped; the text otherwise goes on unchanged as the round path
            // segment.
            if (etCurrentRound.getText().toString().trim().isEmpty()) return;
            updateTableToSelectedRound(table, etCurrentRound.getText().toString());
            alertDialog.dismiss();
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Reads the chosen round's movement entry for this table once, then rewrites the device node
     * from it with the pairs, round, board list, next positions and status. If the table has no
     * entry in that round, nothing is written, and read errors are ignored.
     */
    private void updateTableToSelectedRound(Table table, String round) {
        // Captured here because the listener's own table variable, filled from the snapshot,
        // shadows the parameter and has no number of its own.
        String tableNum = table.getTableNum();
        databaseReference.child("movements").child(movement).child(round).child(table.getTableNum()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot movementSnapshot) {
                Table table = movementSnapshot.getValue(Table.class);

                if (table == null){
                    return;
                }

                // The number is the snapshot's key rather than a field in it, so it is put back
                // before the device path is built.
                table.setTableNum(tableNum);

                StringBuilder setStr = new StringBuilder();

                // Set n covers boards (n-1)*boardPer + lowestBoard through n*boardPer +
                // lowestBoard - 1. Set "2", 4 per set and lowest 1 give 5 to 8, written "5,6,7,8".
                // The long cast applies to the first parsed value, so the product is computed in
                // long.
                long boardStart = (long) Integer.parseInt(table.getSet()) * Integer.parseInt(boardPer) - Integer.parseInt(boardPer) + lowestBoard;
                long boardEnd = (long) Integer.parseInt(table.getSet()) * Integer.parseInt(boardPer) + lowestBoard - 1;

                for (long i = boardStart; i < boardEnd; i++){
                    setStr.append(i).append(",");
                }
                setStr.append(boardEnd);

                Map<String, Object> tableMap = new HashMap<>();
                tableMap.put("US", table.getUS());
                tableMap.put("TB", table.getTB());
                tableMap.put("round", round);
                tableMap.put("board", setStr.toString());
                // Setting a round restarts the table as running.
                tableMap.put("status", "running");

                // Next positions are copied when nextUS exists. Otherwise both are removed by
                // their own calls, separate from the update below.
                if (table.getNextUS() != null){
                    tableMap.put("nextUS", table.getNextUS());
                    tableMap.put("nextTB", table.getNextTB());
                } else {
                    databaseReference.child("table").child(tourId).child(table.getTableNum()).child("nextUS").removeValue();
                    databaseReference.child("table").child(tourId).child(table.getTableNum()).child("nextTB").removeValue();
                }

                // updateChildren changes only the listed children, so other data under the device
                // node stays.
                databaseReference.child("table").child(tourId).child(table.getTableNum()).updateChildren(tableMap);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    public int getItemCount() {
        return tableList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTableNum, tvTitle, tvDescription, tvBoardProgress;

        public ViewHolder(View view) {
            super(view);
            tvTableNum = view.findViewById(R.id.tvTableNum);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvBoardProgress = view.findViewById(R.id.tvBoardProgress);
        }
    }

    /**
     * Maps a 0..1 share to a color on a two-step scale, using colors read from context when each
     * instance is made.
     */
    public class ColorPercentage {
        private final int FIRST_COLOR = ContextCompat.getColor(context, R.color.colorPrimary);
        private final int SECOND_COLOR = ContextCompat.getColor(context, R.color.orange_a700);
        private final int THIRD_COLOR = ContextCompat.getColor(context, R.color.red_a700);

        // Blends from first to second color for 0..0.5, and from second to third for 0.5..1
        public int getColor(float percent) {
            float innerPercent;
            int a0, a1;
            // At exactly 0.5 this branch gives innerPercent 1, which is the second color itself.
            if(percent <= 0.5f) {
                innerPercent = percent * 2f;
                a0 = FIRST_COLOR;
                a1 = SECOND_COLOR;
            } else {
                innerPercent = (percent - 0.5f) * 2f;
                a0 = SECOND_COLOR;
                a1 = THIRD_COLOR;
            }
            return Color.argb(
                    ave(Color.alpha(a0), Color.alpha(a1), innerPercent),
                    ave(Color.red(a0), Color.red(a1), innerPercent),
                    ave(Color.green(a0), Color.green(a1), innerPercent),
                    ave(Color.blue(a0), Color.blue(a1), innerPercent));
        }

        private int ave(int a0, int a1, float innerPercent) {
            // Steps linearly within one channel and rounds: from 0 to 255 at 0.5 gives 0 +
            // round(127.5) = 128.
            return a0 + Math.round(innerPercent * (a1 - a0));
        }
    }
}
