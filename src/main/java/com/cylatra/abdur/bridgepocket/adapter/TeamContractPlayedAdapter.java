/*
 * Lists the boards already played in one room, each with its contract, a signed score and an edit
 * button that reopens TeamInputContractActivity for that board. The room comes from the hosting
 * activity's ROOM_TYPE extra: "0" selects the first contract and score, any other value the
 * second.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamInputContractActivity;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;

import java.util.List;

public class TeamContractPlayedAdapter extends RecyclerView.Adapter<TeamContractPlayedAdapter.ViewHolder> {
    /**
     * Rows are held by reference and only read.
     */
    List<TeamBoard> boardList;
    Context context;
    String roomType;

    public TeamContractPlayedAdapter(Context context, List<TeamBoard> boardList){
        this.boardList = boardList;
        this.context = context;
        // The context must be an Activity whose intent has ROOM_TYPE, since onBindViewHolder calls
        // equals on it.
        this.roomType = ((Activity) context).getIntent().getStringExtra("ROOM_TYPE");
    }

    @NonNull
    @Override
    public TeamContractPlayedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contract_played, parent, false);
        return new TeamContractPlayedAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamContractPlayedAdapter.ViewHolder holder, int position) {
        TeamBoard board = boardList.get(position);
        holder.tvBoard.setText(board.getBoard());
        if(roomType.equals("0")){
            holder.tvContract.setText(board.getContract1());
            // Non-negative scores get a plus sign; example: "420" shows as "+420" while "-50"
            // stays as is. The score must be non-null and non-empty for charAt(0).
            holder.tvScore.setText( board.getScore1().charAt(0) != '-' ? "+"+board.getScore1() : board.getScore1());
        }else{
            holder.tvContract.setText(board.getContract2());
            holder.tvScore.setText(board.getScore2().charAt(0) != '-' ? "+"+board.getScore2() : board.getScore2());
        }
        holder.btnEdit.setOnClickListener(view->{
            // The activity's own intent is redirected, so ROOM_TYPE and the other extras go along
            // and only BOARD is added.
            Intent intent = ((Activity) context).getIntent().setClass(context, TeamInputContractActivity.class);
            intent.putExtra("BOARD", board.getBoard());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return boardList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBoard;
        private TextView tvContract;
        private TextView tvScore;
        private ImageView btnEdit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvBoard = itemView.findViewById(R.id.tvBoardNum);
            this.tvContract = itemView.findViewById(R.id.tvContract);
            this.tvScore = itemView.findViewById(R.id.tvScore);
            this.btnEdit = itemView.findViewById(R.id.imgEdit);
        }
    }
}
