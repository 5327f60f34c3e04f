/*
 * Lists user names, each row with a minus button that removes that user from the list passed to
 * the constructor, so the caller's list changes as well. The button is hidden when the host
 * activity is TeamActivity, which makes the list read-only there.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamActivity;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.List;

public class TeamPlayersAdapter extends RecyclerView.Adapter<TeamPlayersAdapter.ViewHolder>{
    private List<User> userList;
    private Context context;

    public TeamPlayersAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tv_with_minus, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String userName = userList.get(position).getName();
        holder.tvName.setText(userName);
        // The context must be an Activity; its exact class is compared, not subclasses.
        if (((Activity)context).getClass().equals(TeamActivity.class)) {
            holder.btnMinus.setVisibility(View.GONE);
        } else {
            holder.btnMinus.setVisibility(View.VISIBLE);
        }

        // After the removal, notifyDataSetChanged rebinds every row, giving each listener its
        // current position.
        holder.btnMinus.setOnClickListener(v -> {
            userList.remove(position);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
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
