/*
 * Binds User rows (name, @username, photo) and routes a tap by the host activity. In
 * ChatNewActivity a tap builds a two-member list of the signed-in user and the tapped user,
 * reserves a new key under chats, and starts ChatActivity with that key, the other user's name and
 * the list. Anywhere else it opens UserProfileActivity with the tapped user's id.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.ChatActivity;
import com.cylatra.abdur.bridgepocket.ChatNewActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.UserProfileActivity;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of users (photo, name, @username). A tap opens the user's profile, or, in ChatNewActivity,
 * a new chat with that user.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

    private Context context;
    private List<User> userList;

    public UserListAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final so that the click lambda uses this row's user.
        final User user = userList.get(position);

        holder.tvName.setText(user.getName());
        holder.tvUsername.setText("@" + user.getUsername());
        // A null photo gets the placeholder; setting it explicitly also replaces an image left by
        // a recycled row.
        if (user.getPhoto() == null) {
            holder.imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
        } else {
            Glide.with(context).load(user.getPhoto()).into(holder.imgProfile);
        }

        holder.itemView.setOnClickListener(v -> {
            Intent intent;
            // The context's type decides the action, so one adapter serves both the chat-picker
            // and the plain user lists.
            if (context instanceof ChatNewActivity) {
                // This User carries only the signed-in id; its other fields stay unset.
                User me = new User();
                me.setUserId(FirebaseAuth.getInstance().getUid());
                ArrayList<User> dataUsers = new ArrayList<>();
                dataUsers.add(me);
                dataUsers.add(user);

                intent = new Intent(context, ChatActivity.class);
                // push() makes a unique key on the client without writing anything, so no chat
                // node exists yet when ChatActivity starts.
                intent.putExtra("ID", FirebaseDatabase.getInstance().getReference().child("chats").push().getKey());
                intent.putExtra("NAME", user.getName());
                // The ArrayList goes through the Serializable extra, so ChatActivity receives a
                // copy of the two users.
                intent.putExtra("USERS", dataUsers);
            } else {
                intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("ID", user.getUserId());
            }
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Static and holds only views, so it keeps no reference to the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProfile;
        TextView tvName, tvUsername;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProfile = itemView.findViewById(R.id.imgProfile);
            tvName = itemView.findViewById(R.id.tvName);
            tvUsername = itemView.findViewById(R.id.tvUsername);
        }
    }
}
