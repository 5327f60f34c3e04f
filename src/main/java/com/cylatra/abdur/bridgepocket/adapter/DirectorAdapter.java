/*
 * Lists a tournament's directors and lets an admin remove one through a long-press menu. It reuses
 * the follower row layout and the follower_conv menu, hiding the promote item so that only removal
 * is offered. Whether the menu exists, and which tournament it affects, both come from the hosting
 * Activity's Intent extras IS_ADMIN and ID. Removing a director deletes two mirrored entries, so
 * neither the tournament nor the user still references the other.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Follower;

import java.util.List;

public class DirectorAdapter extends RecyclerView.Adapter<DirectorAdapter.ViewHolder> {

    /**
     * Must be an Activity; its Intent is read both at bind time and when a menu item is clicked.
     */
    private Context context;
    private List<Follower> adminList;
    private DatabaseReference databaseReference;

    public DirectorAdapter(Context context, List<Follower> adminList) {
        this.context = context;
        this.adminList = adminList;
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_conv_follower, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Follower admin = adminList.get(position);

        holder.tvName.setText(admin.getName());
        // Every entry is treated as a director, so the badge is shown without checking isAdmin().
        holder.tvAdmin.setVisibility(View.VISIBLE);

        Intent intent = ((Activity) context).getIntent();
        // The gate is the same for every row, because it reads the screen's Intent rather than
        // anything about the director.
        if (intent.getBooleanExtra("IS_ADMIN", false)) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                    popupMenu.inflate(R.menu.follower_conv);

                    Menu menu = popupMenu.getMenu();
                    // The shared menu holds both role items; only the remove item is left visible.
                    menu.findItem(R.id.menuAddAdmin).setVisible(false);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Intent intent = ((Activity) context).getIntent();
                            // Here the ID extra is a tournament id, whereas
                            // ConventionFollowerAdapter reads a convention id from the same key.
                            String tourId = intent.getStringExtra("ID");

                            if (item.getItemId() == R.id.menuRemoveAdmin) {
                                // Deletes tournaments/{tourId}/directors/{userId}, then
                                // users/{userId}/tournaments/{tourId}.
                                databaseReference
                                        .child("tournaments")
                                        .child(tourId)
                                        .child("directors")
                                        .child(admin.getUserId())
                                        .removeValue();
                                databaseReference
                                        .child("users")
                                        .child(admin.getUserId())
                                        .child("tournaments")
                                        .child(tourId)
                                        .removeValue();
                                return true;
                            }
                            // Other items are hidden here and are not handled.
                            return false;
                        }
                    });
                    popupMenu.show();
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return adminList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvAdmin;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvAdmin = itemView.findViewById(R.id.tvAdmin);
        }
    }
}
