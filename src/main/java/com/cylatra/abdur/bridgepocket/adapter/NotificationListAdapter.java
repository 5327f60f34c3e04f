/*
 * Binds a list of notifications to rows inflated from list_notification, filling each row's title,
 * description and a relative age. The age comes from parsing the notification's time string as
 * "yyyy/MM/dd HH:mm" and comparing it with the current clock. The adapter keeps the list reference
 * it is given, so the row count and bound rows follow whatever that list holds when RecyclerView
 * asks.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

    /**
     * Looks up the three TextViews once per inflated row so binding does not search the view tree
     * again.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvTime;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.title);
            tvDescription = (TextView) itemView.findViewById(R.id.description);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

    private List<Notification> mNotificationList;
    private Context mContext;

    public NotificationListAdapter(List<Notification> notificationList, Context context) {
        mNotificationList = notificationList;
        mContext = context;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while still using
        // the parent's layout params.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_notification, viewGroup, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int i) {
        Notification notification = mNotificationList.get(i);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvDescription.setText(notification.getDescription());
        // The stored time strings must match this pattern. On a ParseException the stack trace is
        // printed and tvTime is not set for this row.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        try {
            Date past = formatter.parse(notification.getTime());
            Date today = new Date();
            // Counts whole elapsed 24-hour periods, with division truncating: 36 hours apart gives
            // 1.
            long days = (today.getTime() - past.getTime()) / (1000 * 60 * 60 * 24);

            String time;
            // getDate() is the day of the month, so the month and year are compared as well.
            if (past.getDate() == today.getDate() && past.getMonth() == today.getMonth()
                    && past.getYear() == today.getYear()) {
                // On the same calendar day and the same clock hour, only the minute fields are
                // subtracted: 10:05 to 10:42 gives "37m ago".
                if (past.getHours() == today.getHours()) {
                    if (past.getMinutes() == today.getMinutes()) {
                        time = "now";
                    } else {
                        time = (today.getMinutes() - past.getMinutes()) + "m ago";
                    }

                } else {
                    // Hours are compared by clock field only, ignoring minutes: 09:50 to 10:05
                    // gives "1h ago".
                    time = (today.getHours() - past.getHours()) + "h ago";
                }
            } else {
                // On a different calendar day the elapsed day count is used: 3 days and 5 hours
                // apart gives "3d ago", and anything past 30 becomes "long ago".
                if (days <= 30) {
                    time = days + "d ago";
                } else {
                    time = "long ago";
                }
            }

            holder.tvTime.setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mNotificationList.size();
    }

}
