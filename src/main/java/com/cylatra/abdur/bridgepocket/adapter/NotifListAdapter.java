/*
 * Lists notifications with a title, a description and an age, and opens a related screen when a
 * row is tapped. The age is measured against a server time given when the adapter is built, not
 * the device clock, so every row is compared with that same instant. Tapping opens
 * PostViewActivity with a post id for like and comment types, or UserProfileActivity for
 * "following". Any other type does nothing.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.PostViewActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.UserProfileActivity;
import com.cylatra.abdur.bridgepocket.object.Notif;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotifListAdapter extends RecyclerView.Adapter<NotifListAdapter.ViewHolder> {

    private Context context;
    private long serverTime;
    private List<Notif> notificationList;

    public NotifListAdapter(List<Notif> notificationList, Context context, long serverTime) {
        this.notificationList = notificationList;
        this.context = context;
        this.serverTime = serverTime;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Notif notification = notificationList.get(position);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvDescription.setText(notification.getDescription());

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(notification.getTimeMillis());

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(serverTime);

        // The difference is in milliseconds, and each unit below is truncated. For example,
        // 5,400,000 ms is 90 minutes and 1 hour, so it shows "1h ago".
        long different = end.getTimeInMillis() - start.getTimeInMillis();

        long seconds = TimeUnit.MILLISECONDS.toSeconds(different);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(different);
        long hours = TimeUnit.MILLISECONDS.toHours(different);
        long days = TimeUnit.MILLISECONDS.toDays(different);

        String time;
        // The checks run in order. Under a minute shows "now", and 31 days or more shows "long
        // ago". A notification time later than serverTime gives a negative difference, which also
        // shows "now".
        if (seconds < 60) {
            time = "now";
        } else if (minutes < 60) {
            time = minutes + "m ago";
        } else if (hours < 24) {
            time = hours + "h ago";
        } else if (days <= 30) {
            time = days + "d ago";
        } else {
            time = "long ago";
        }
        holder.tvTime.setText(time);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getType must be non-null, because equals is called on it.
                if (notification.getType().equals("like post")) {
                    Intent intent = new Intent(context, PostViewActivity.class);
                    intent.putExtra("TITLE", notification.getTitle());
                    // For "like post" the whole link is the post id.
                    intent.putExtra("POST_ID", notification.getLink());
                    context.startActivity(intent);
                } else if (notification.getType().equals("like comment")) {
                    // For comment and reply types, the part of the link before the first '|' is
                    // split on ':', and its second field is the post id; "a:b|c" gives "b". A link
                    // with no ':' before the first '|' throws ArrayIndexOutOfBoundsException.
                    String id = notification.getLink().split("\\|")[0];
                    String postId = id.split(":")[1];
                    Intent intent = new Intent(context, PostViewActivity.class);
                    intent.putExtra("TITLE", notification.getTitle());
                    intent.putExtra("POST_ID", postId);
                    context.startActivity(intent);
                } else if (notification.getType().equals("like reply")) {
                    String id = notification.getLink().split("\\|")[0];
                    String postId = id.split(":")[1];
                    Intent intent = new Intent(context, PostViewActivity.class);
                    intent.putExtra("TITLE", notification.getTitle());
                    intent.putExtra("POST_ID", postId);
                    context.startActivity(intent);
                } else if (notification.getType().equals("comment post")) {
                    String id = notification.getLink().split("\\|")[0];
                    String postId = id.split(":")[1];
                    Intent intent = new Intent(context, PostViewActivity.class);
                    intent.putExtra("TITLE", notification.getTitle());
                    intent.putExtra("POST_ID", postId);
                    context.startActivity(intent);
                } else if (notification.getType().equals("reply comment")) {
                    String id = notification.getLink().split("\\|")[0];
                    String postId = id.split(":")[1];
                    Intent intent = new Intent(context, PostViewActivity.class);
                    intent.putExtra("TITLE", notification.getTitle());
                    intent.putExtra("POST_ID", postId);
                    context.startActivity(intent);
                } else if (notification.getType().equals("following")) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    // For "following" the link is the user id, passed to the profile screen as
                    // "ID".
                    intent.putExtra("ID", notification.getLink());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
            tvDescription = itemView.findViewById(R.id.description);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
    }
}
