/*
 * Lists board labels as cards. Tapping a card opens the contract-entry screen for that board. When
 * the host is exactly TeamTableMainActivity, it opens the team version; every other host opens the
 * regular one. The launch reuses the host's own intent, so the extras it already carries travel
 * on, with "BOARD" added.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.InputContractActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamInputContractActivity;
import com.cylatra.abdur.bridgepocket.TeamTableMainActivity;

import java.util.List;

public class TableBoardListAdapter extends RecyclerView.Adapter<TableBoardListAdapter.ViewHolder> {

    private List<String> boardList;
    private Context context;

    public TableBoardListAdapter(List<String> boardList, Context context) {
        this.boardList = boardList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_board, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        String board = boardList.get(i);
        viewHolder.textView.setText(board);
        // setClass returns the same Intent object that the host Activity holds. The new target
        // class and "BOARD" extra are therefore also set on the host's intent, and a later tap
        // overwrites them.
        viewHolder.cardView.setOnClickListener(v -> {

            Intent intent;
            // The class comparison is exact, so a subclass of TeamTableMainActivity takes the else
            // branch.
            if (context.getClass().equals(TeamTableMainActivity.class)) {
                intent = ((Activity)context).getIntent().setClass(context, TeamInputContractActivity.class);
            } else {
                intent = ((Activity)context).getIntent().setClass(context, InputContractActivity.class);
            }
            intent.putExtra("BOARD", board);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return boardList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public CardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.board1);
            cardView = itemView.findViewById(R.id.cv1);
        }
    }
}
