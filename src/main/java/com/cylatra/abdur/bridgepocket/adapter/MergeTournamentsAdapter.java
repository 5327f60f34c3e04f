/*
 * Shows the tournaments picked for a merge as name rows, each with a minus button that drops that
 * tournament from the caller's list. The list is shared with the caller and changed in place, so
 * the caller sees removals directly.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.util.List;

public class MergeTournamentsAdapter extends RecyclerView.Adapter<MergeTournamentsAdapter.ViewHolder> {

    private Context context;
    private List<Tournament> tournamentList;

    public MergeTournamentsAdapter(Context context, List<Tournament> tournamentList) {
        this.context = context;
        this.tournamentList = tournamentList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_tv_with_minus, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MergeTournamentsAdapter.ViewHolder holder, int position) {
        // pos is fixed at bind time. notifyDataSetChanged after each removal rebinds every row, so
        // removing index 1 of three moves the old third row to index 1, and its handler is rebound
        // with pos 1.
        final int pos = position;
        String name = tournamentList.get(pos).getName();
        holder.tvName.setText(name);
        holder.btnMinus.setVisibility(View.VISIBLE);

        holder.btnMinus.setOnClickListener(v -> {
            tournamentList.remove(pos);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return tournamentList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private Button btnMinus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            btnMinus = itemView.findViewById(R.id.btnMinus);
        }
    }
}
