/*
 * Shows the signed-in user's notifications, or a sign-in prompt when nobody is signed in. On each
 * resume with a user, it reads the server clock offset once, builds a new adapter with that server
 * time, and then attaches a live listener on the user's notifications node. The listener refills
 * the shared list and redraws it. Pausing detaches that listener, so the next resume starts with a
 * single one.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.adapter.NotifListAdapter;
import com.cylatra.abdur.bridgepocket.object.Notif;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's notifications (notifications/<uid>), newest first.
 */
public class NotificationFragment extends Fragment {

    private DatabaseReference databaseReference;
    /**
     * Shared with the adapter by reference, so it is refilled in place and never replaced.
     */
    private final List<Notif> notifList = new ArrayList<>();
    private RecyclerView rv;
    private View viewLoginFirst;
    /**
     * Non-null only while a listener is attached; onPause uses it to know whether there is
     * anything to remove.
     */
    private DatabaseReference notifRef;
    private ValueEventListener notifListener;

    public NotificationFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        viewLoginFirst = view.findViewById(R.id.viewLoginFirst);
        view.findViewById(R.id.btnLogin).setOnClickListener(v -> startActivity(new Intent(getContext(), SignInActivity.class)));

        rv = view.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout together with stack-from-end draws the last child read from the database
        // at the top, and the list starts from the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        rv.setLayoutManager(linearLayoutManager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        String uid = FirebaseAuth.getInstance().getUid();
        // The sign-in prompt and the list are never both shown; the user is checked again on every
        // resume, so signing in elsewhere takes effect on return.
        viewLoginFirst.setVisibility(uid == null ? View.VISIBLE : View.GONE);
        rv.setVisibility(uid == null ? View.GONE : View.VISIBLE);
        if (uid != null) {
            loadServerTime(uid);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (notifRef != null) {
            // Without this, each resume would add one more listener, and all of them would refill
            // the same list.
            notifRef.removeEventListener(notifListener);
            notifRef = null;
        }
    }

    // The ages of the rows are measured against the server's clock.
    private void loadServerTime(String uid) {
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Long offset = snapshot.getValue(Long.class);
                // A missing offset counts as zero; for example, a local clock of 1000000 with
                // offset 1500 gives 1001500.
                long serverTime = System.currentTimeMillis() + (offset == null ? 0 : offset);
                NotifListAdapter adapter = new NotifListAdapter(notifList, getContext(), serverTime);
                rv.setAdapter(adapter);
                // Listening starts only after the adapter is set, so the first data change has an
                // adapter to notify.
                loadNotifications(uid, adapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    private void loadNotifications(String uid, NotifListAdapter adapter) {
        notifRef = databaseReference.child("notifications").child(uid);
        notifListener = notifRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first keeps the list equal to the snapshot; otherwise every change
                // would append all rows again.
                notifList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    notifList.add(snapshot.getValue(Notif.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }
}
