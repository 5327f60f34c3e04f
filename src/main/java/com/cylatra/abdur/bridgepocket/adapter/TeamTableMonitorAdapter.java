/*
 * Shows each table of one room on a monitoring list: table number, status, remaining boards, and a
 * board-progress badge tinted from the primary colour through orange to red as the share of
 * remaining boards grows. A long press offers running or ended, and after confirmation only the
 * status child of that table's node under table/<tourId> is written. The node key joins the table
 * number and roomType with +. The tournament id and boards-per-table count come from the hosting
 * Activity's ID and BOARD_PER extras, and ColorPercentage turns the remaining share into the tint.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.List;

public class TeamTableMonitorAdapter extends RecyclerView.Adapter<TeamTableMonitorAdapter.ViewHolder>{

    private Context context;
    private List<Table> tableList;
    private DatabaseReference databaseReference;
    private String tourId;
    /**
     * Joined to the table number with + to form the key of the table's node; TeamTableQRAdapter
     * builds its key the same way.
     */
    private int roomType;

    public TeamTableMonitorAdapter(Context context, List<Table> tableList, int roomType) {
        this.tourId = ((Activity) context).getIntent().getStringExtra("ID");
        this.context = context;
        this.tableList = tableList;
        this.roomType = roomType;
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView tvTableNum, tvTitle, tvDescription, tvBoardProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTableNum = itemView.findViewById(R.id.tvTableNum);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvBoardProgress = itemView.findViewById(R.id.tvBoardProgress);
        }
    }

    @NonNull
    @Override
    public TeamTableMonitorAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_table_monitor, parent, false);
        return new TeamTableMonitorAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamTableMonitorAdapter.ViewHolder holder, int position) {
        final Table table = tableList.get(position);
        holder.tvTableNum.setText(table.getTableNum());

        // Capitalises only the first character, so running becomes Running; an empty status makes
        // substring throw.
        String firstLetter = table.getStatus().substring(0,1).toUpperCase();
        String restLetters = table.getStatus().substring(1);
        String tableStatus = firstLetter + restLetters;
        holder.tvTitle.setText(tableStatus);

        // Returns false, so the long click is reported as not consumed even though the popup is
        // shown.
        holder.itemView.setOnLongClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, holder.itemView);
            popup.inflate(R.menu.list_table_monitor);
            popup.setOnMenuItemClickListener(item -> {
                int i = item.getItemId();
                if (i == R.id.menuSetRunning) {
                    new AlertDialog.Builder(context)
                            .setTitle("Set as Running?")
                            .setMessage("Do you want to set this table to running, and player can edit the scores in this table?")
                            .setNegativeButton("No", (dialogInterface, i1) -> dialogInterface.cancel())
                            .setPositiveButton("Yes", (dialogInterface, i12) -> {
                                // Writes only the status child and changes neither the local Table
                                // nor this row's text.
                                databaseReference.child("table")
                                        .child(tourId)
                                        .child(table.getTableNum() + roomType)
                                        .child("status").setValue("running");
                                dialogInterface.dismiss();
                            }).create().show();
                    return true;
                } else if (i == R.id.menuSetEnded) {
                    new AlertDialog.Builder(context)
                            .setTitle("Set as Ended?")
                            .setMessage("Do you want to set this table to ended, and player cannot edit the scores in this table?")
                            .setNegativeButton("No", (dialogInterface, i13) -> dialogInterface.cancel())
                            .setPositiveButton("Yes", (dialogInterface, i14) -> {
                                databaseReference.child("table")
                                        .child(tourId)
                                        .child(table.getTableNum() + roomType)
                                        .child("status").setValue("ended");
                                dialogInterface.dismiss();
                            }).create().show();
                    return true;
                } else {
                    return false;
                }
            });
            popup.show();
            return false;
        });

        // Without a remaining-board list, description, progress and tint are cleared for this row.
        if (table.getBoardRemainingList() == null) {
            holder.tvDescription.setText("");
            holder.tvBoardProgress.setText("");
            holder.tvBoardProgress.setBackgroundTintList(null);
            return;
        }

        // Parsed on every bind; a missing or non-numeric BOARD_PER makes parseInt throw.
        int boardPerTables = Integer.parseInt(((Activity)context).getIntent().getStringExtra("BOARD_PER"));
        StringBuilder boardRemaining = new StringBuilder();
        // Builds "a, b, c, "; the trailing comma and space are cut below.
        for (String board : table.getBoardRemainingList()) {
            boardRemaining.append(board).append(", ");
        }

        // An empty list means no boards remain, shown as Board Completed.
        if (table.getBoardRemainingList().size() > 0) {
            boardRemaining.delete(boardRemaining.length() - 2, boardRemaining.length());
        } else {
            boardRemaining = new StringBuilder("Board Completed");
        }

        holder.tvDescription.setText(boardRemaining);
        // With BOARD_PER 8 and remaining boards 5, 6, 7, the description is 5, 6, 7 and the
        // progress is 5/8.
        String boardProgress = (boardPerTables - table.getBoardRemainingList().size()) + "/" + boardPerTables;
        holder.tvBoardProgress.setText(boardProgress);

        // Share of boards done, 5/8 = 0.625 in the example. Passing 1 - 0.625 = 0.375 tints by the
        // share remaining: none remaining gives the primary colour and all 8 remaining gives red.
        float percentage = (float)(boardPerTables - table.getBoardRemainingList().size())/boardPerTables;
        ColorPercentage colorPercentage = new ColorPercentage();
        int color = colorPercentage.getColor(1-percentage);
        holder.tvBoardProgress.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    public int getItemCount() { return tableList.size(); }


    /**
     * Reads its three colours from the adapter's context when constructed; a new instance is built
     * on each bind.
     */
    public class ColorPercentage {
        private final int FIRST_COLOR = ContextCompat.getColor(context, R.color.colorPrimary);
        private final int SECOND_COLOR =  ContextCompat.getColor(context, R.color.orange_a700);
        private final int THIRD_COLOR = ContextCompat.getColor(context, R.color.red_a700);

        public ColorPercentage() {}

        /**
         * Maps 0 to 0.5 from the first to the second colour and 0.5 to 1 from the second to the
         * third, stretching each half to 0..1 before blending each ARGB channel. For 0.375 the
         * first half applies with fraction1 = 0.75, three quarters of the way from primary to
         * orange.
         */
        public int getColor (float fraction) {
            float fraction1, fraction2;
            int color1, color2;
            if (fraction <= 0.5f) {
                fraction1 = fraction * 2;
                color1 = FIRST_COLOR;
                color2 = SECOND_COLOR;
            } else {
                fraction1 = (fraction - 0.5f) * 2;
                color1 = SECOND_COLOR;
                color2 = THIRD_COLOR;
            }

            return Color.argb(
                    ave(Color.alpha(color1), Color.alpha(color2), fraction1),
                    ave(Color.red(color1), Color.red(color2), fraction1),
                    ave(Color.green(color1), Color.green(color2), fraction1),
                    ave(Color.blue(color1), Color.blue(color2), fraction1)
            );
        }

        /**
         * Linear blend rounded to an int: from 0 to 200 at 0.75 gives 150.
         */
        private int ave(int val1, int val2, float fraction) { return val1 + Math.round(fraction * (val2 - val1)); }
    }

}
