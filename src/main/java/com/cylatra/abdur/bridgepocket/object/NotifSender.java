/*
 * Writes one in-app notification record for a receiver under notifications/<receiver>, marking it
 * unread.
 */
package com.cylatra.abdur.bridgepocket.object;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class NotifSender {
    private DatabaseReference databaseReference;

    public NotifSender() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    public void sendNotification(String sender, String receiver, String type, String title, String description, String link) {
        Map<String, Object> message = new HashMap<>();

        message.put("senderId", sender);
        message.put("type", type);
        message.put("title", title);
        message.put("description", description);
        message.put("link", link);
        message.put("status", "unread");
        // ServerValue.TIMESTAMP is resolved by the database server at write time, so timeMillis
        // does not depend on the device clock.
        message.put("timeMillis", ServerValue.TIMESTAMP);

        // push() makes a new unique key per call, so repeated sends add records instead of
        // overwriting.
        databaseReference.child("notifications").child(receiver).push()
                .updateChildren(message);
    }
}
