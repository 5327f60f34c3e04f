/*
 * Shows each played board with its contract and signed score. The edit button reopens
 * InputContractActivity for that board, carrying over the current screen's extras.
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

import com.cylatra.abdur.bridgepocket.InputContractActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Score;

import java.util.List;

public class ContractPlayedAdapter extends RecyclerView.Adapter<ContractPlayedAdapter.ViewHolder> {

    Context context;
    List<Score> scoreList;

    public ContractPlayedAdapter(List<Score> scoreList, Context context) {
        this.scoreList = scoreList;
        this.context = context;
    }

    @NonNull
    @Override
    public ContractPlayedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contract_played, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContractPlayedAdapter.ViewHolder holder, int position) {
        Score score = scoreList.get(position);

        holder.tvBoard.setText(score.getBoard());
        holder.tvContract.setText(score.getContract());

        String scoreTxt;
        // Scores not starting with '-' get a "+" prefix, so "420" shows "+420" and "-50" stays as
        // is.
        if (score.getScore().charAt(0) != '-') {
            scoreTxt = "+" + score.getScore();
        } else {
            scoreTxt = score.getScore();
        }
        holder.tvScore.setText(scoreTxt);

        holder.btnEdit.setOnClickListener(view -> {
            // setClass changes the hosting Activity's own intent object and reuses it, so every
            // extra it already holds travels along with BOARD.
            Intent intent = ((Activity)context).getIntent().setClass(context, InputContractActivity.class);
            intent.putExtra("BOARD", score.getBoard());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return scoreList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvBoard, tvContract, tvScore;
        private ImageView btnEdit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvBoard = itemView.findViewById(R.id.tvBoardNum);
            tvContract = itemView.findViewById(R.id.tvContract);
            tvScore = itemView.findViewById(R.id.tvScore);
            btnEdit = itemView.findViewById(R.id.imgEdit);
        }
    }
}
