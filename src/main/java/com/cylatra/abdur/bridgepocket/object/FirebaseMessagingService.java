/*
 * Turns a data payload into a tappable system notification that opens the receiver's own screen
 * for the tournament. onMessageReceived stores tourId, sender and message and starts
 * loadTournament. Each database callback hands off to the next read, and the last one calls
 * sendNotification, which picks one of four screens. The reads complete later, so each step first
 * copies the fields into final locals and writes them back under the instance lock before going
 * on, and every step works from its own message's values.
 */
package com.cylatra.abdur.bridgepocket.object;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.cylatra.abdur.bridgepocket.PairActivity;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamActivity;
import com.cylatra.abdur.bridgepocket.TeamDirectorActivity;

/**
 * Receives FCM data messages and shows one notification per message after three chained database
 * reads: the tournament, the sender's user record, then the receiver's own entry for the
 * tournament. Message fields are kept on the instance so the asynchronous callbacks can read them.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Root reference, fetched again on each message and reused by all three reads.
     */
    private DatabaseReference databaseReference;

    /**
     * Per-message state shared with the callbacks; teamId is filled only by the last read and
     * selects the screen.
     */
    private String tourId, messageId, senderId, teamId, message, tourName;

    private Tournament tournament;

    /**
     * Locks the instance, the same monitor the callbacks take, so a new payload's writes cannot
     * interleave with a step that restores and uses the previous values.
     */
    @Override
    public synchronized void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM", "From: " + remoteMessage.getFrom());

        databaseReference = FirebaseDatabase.getInstance().getReference();

        Log.d("FCM", "Message data payload: " + remoteMessage.getData());

        // A payload with no data entries shows nothing.
        if (remoteMessage.getData().size() > 0) {
            tourId = remoteMessage.getData().get("tourId");
            messageId = remoteMessage.getData().get("messageId");
            senderId = remoteMessage.getData().get("sender");
            this.message = remoteMessage.getData().get("message");
            // Image messages show a fixed caption instead of the payload text; every non-empty
            // payload is expected to carry a type entry.
            if (remoteMessage.getData().get("type").equals("image"))
                this.message = "Send an image";

            if (tourId != null)
                loadTournament();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void loadTournament() {
        // Snapshot of this message; by the time the callback runs, another message may have
        // replaced the fields.
        final String tId = tourId, sId = senderId, msg = message;
        databaseReference.child("tournaments").child(tId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        synchronized (FirebaseMessagingService.this) {
                            tourId = tId;
                            senderId = sId;
                            message = msg;
                            tournament = dataSnapshot.getValue(Tournament.class);
                            Object name = dataSnapshot.child("name").getValue();
                            // The name comes from the raw child, not the mapped Tournament; a
                            // missing tournament or name ends the chain with no notification.
                            if (tournament == null || name == null) return;
                            tourName = name.toString();
                            loadUser();
                        }
                    }

                    // A failed read is dropped, so no notification appears.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    private void loadUser() {
        // The sender's record gives the name. The screen opened is the receiver's: the signed-in
        // user's own tournaments/<tourId> entry becomes teamId. If the sender's record or that
        // entry is missing, no notification is shown.
        final String tId = tourId, msg = message, tName = tourName;
        // Captured as well because sendNotification reads tournament from the field after the
        // third read.
        final Tournament tour = tournament;
        databaseReference.child("users").child(senderId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        if (user == null)
                            return;

                        // Example: a sender named Ana and message "hi" give the body "Ana : hi".
                        String body = user.getName() + " : " + msg;

                        String uid = FirebaseAuth.getInstance().getUid();
                        // With nobody signed in there is no entry to read.
                        if (uid == null) return;
                        databaseReference.child("users").child(uid).child("tournaments").child(tId)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        Object data = snapshot.getValue();
                                        if (data == null) return;
                                        // Only tourId and tournament are restored because
                                        // sendNotification reads them from fields; title and body
                                        // travel as arguments.
                                        synchronized (FirebaseMessagingService.this) {
                                            tourId = tId;
                                            tournament = tour;
                                            // The entry's string form is either "director" or the
                                            // id passed on as PAIR_ID or TEAM_ID.
                                            teamId = data.toString();
                                            sendNotification(tName, body);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError error) {
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    private void sendNotification(String title, String text) {
        Intent intent;
        // Example: a category containing "Pair" with teamId "director" opens PairDirectorActivity
        // with only ID set; any other category with teamId "t1" opens TeamActivity with TEAM_ID
        // "t1". The match is case-sensitive.
        if (tournament.getCategory().contains("Pair")) {
            if (teamId.equals("director")) {
                intent = new Intent(this, PairDirectorActivity.class);
            } else {
                intent = new Intent(this, PairActivity.class);
                intent.putExtra("PAIR_ID", teamId);
            }
        } else {
            if (teamId.equals("director")) {
                intent = new Intent(this, TeamDirectorActivity.class);
            } else {
                intent = new Intent(this, TeamActivity.class);
                intent.putExtra("TEAM_ID", teamId);
            }
        }
        intent.putExtra("ID", tourId);
        // If the target screen is already in the task, the screens above it are cleared rather
        // than a copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is used every time, so with FLAG_UPDATE_CURRENT a new notification for
        // the same screen rewrites the extras of the earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // The builder and the channel must use this same id for the notification to show.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_logo_line)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel(channelId,
                "Bridge Pocket",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists keeps the user's settings for it.
        notificationManager.createNotificationChannel(channel);

        // Fixed id 0: each notification replaces the one currently shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
