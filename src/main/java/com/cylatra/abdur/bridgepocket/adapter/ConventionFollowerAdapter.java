/*
 * Shows a convention's followers in a RecyclerView, one row per Follower with the name and an
 * admin badge for admins. If the hosting Activity was started with the boolean extra IS_ADMIN set,
 * each row gets a long-press popup that promotes or demotes that follower. The convention id comes
 * from the same Intent's ID extra. Each role change is written to two database paths that mirror
 * each other, so the user's list of conventions and the convention's follower map stay in step.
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

public class ConventionFollowerAdapter extends RecyclerView.Adapter<ConventionFollowerAdapter.ViewHolder> {

    /**
     * Must be an Activity: both the bind step and the menu handler cast it to read the launching
     * Intent.
     */
    private Context context;
    private List<Follower> followerList;
    /**
     * Root reference of the default Firebase database; every write in the menu handler starts from
     * it.
     */
    private DatabaseReference databaseReference;

    public ConventionFollowerAdapter(Context context, List<Follower> followerList) {
        this.context = context;
        this.followerList = followerList;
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
        final Follower follower = followerList.get(position);

        holder.tvName.setText(follower.getName());
        // GONE rather than INVISIBLE, so the layout can reclaim the badge's space on non-admin
        // rows.
        holder.tvAdmin.setVisibility(follower.isAdmin() ? View.VISIBLE : View.GONE);

        Intent intent = ((Activity) context).getIntent();
        // The flag is read from the screen's Intent, not from the row, so every row on one screen
        // gets the same decision. Without the extra, the default false leaves rows with no
        // long-press listener.
        if (intent.getBooleanExtra("IS_ADMIN", false)) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                    popupMenu.inflate(R.menu.follower_conv);

                    Menu menu = popupMenu.getMenu();
                    // Exactly one of the two role items stays visible: an admin can only be
                    // demoted, and a follower can only be promoted.
                    if (follower.isAdmin()) {
                        menu.findItem(R.id.menuAddAdmin).setVisible(false);
                    }
                    else {
                        menu.findItem(R.id.menuRemoveAdmin).setVisible(false);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Intent intent = ((Activity) context).getIntent();
                            // Read at click time from the launching Intent; it names the
                            // convention whose role map is edited.
                            String conventionId = intent.getStringExtra("ID");

                            switch (item.getItemId()) {
                                // Promotion sets the role string to "admin" under
                                // users/{userId}/conventions/{conventionId} and under
                                // conventions/{conventionId}/follower/{userId}. Demotion below
                                // writes "follower" to the same two paths.
                                case R.id.menuAddAdmin:
                                    databaseReference.child("users").child(follower.getUserId()).child("conventions").child(conventionId).setValue("admin");
                                    databaseReference.child("conventions").child(conventionId).child("follower").child(follower.getUserId()).setValue("admin");
                                    return true;

                                case R.id.menuRemoveAdmin:
                                    databaseReference.child("users").child(follower.getUserId()).child("conventions").child(conventionId).setValue("follower");
                                    databaseReference.child("conventions").child(conventionId).child("follower").child(follower.getUserId()).setValue("follower");
                                    return true;

                                // Any other item is left unhandled, so the popup reports it as not
                                // consumed.
                                default:
                                    return false;
                            }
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
        return followerList.size();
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
