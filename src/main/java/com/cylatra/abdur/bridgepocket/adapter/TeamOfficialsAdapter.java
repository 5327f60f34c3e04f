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
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.List;

/**
 * List of a team's officials by name, backed directly by officialList: the caller adds to the
 * same list and notifies, and the minus button removes an entry.
 */
public class TeamOfficialsAdapter extends RecyclerView.Adapter<TeamOfficialsAdapter.ViewHolder> {
    private List<User> officialList;
    private Context context;

    public TeamOfficialsAdapter(Context context, List<User> officialList) {
        this.context = context;
        this.officialList = officialList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tv_with_minus, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvName.setText(officialList.get(position).getName());

        holder.btnMinus.setOnClickListener(v -> {
            officialList.remove(holder.getAdapterPosition());
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return officialList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private Button btnMinus;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            btnMinus = itemView.findViewById(R.id.btnMinus);
        }
    }
}
