/*
 * Shows one tournament's details from Firebase Realtime Database in the given activity's text
 * views and keeps them current. The constructor only finds the views and the database root;
 * loadTournamentfromFirebase then listens on tournaments/<id>, mapping each snapshot to a
 * Tournament and writing its fields into the views.
 */
package com.cylatra.abdur.bridgepocket.object;

import android.app.Activity;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.PairJoinActivity;
import com.cylatra.abdur.bridgepocket.R;

public class TournamentInfo {

    private Activity mActivity;
    private String tourId;
    private TextView name;
    private TextView status;
    private TextView participant;
    private TextView date;
    private TextView level;
    private TextView category;
    private TextView tvFrom;
    private DatabaseReference mDatabaseReference;
    private ValueEventListener mListener;

    /**
     * Must run after the activity's layout is set, since findViewById returns null for absent
     * views and setText would then fail.
     */
    public TournamentInfo(Activity activity, String idTournament) {

        tourId = idTournament;
        mActivity = activity;
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();

        status = mActivity.findViewById(R.id.status_director_menu);
        participant = mActivity.findViewById(R.id.participant_director_menu);
        date = mActivity.findViewById(R.id.date_director_menu);
        level = mActivity.findViewById(R.id.level_director_menu);
        name = mActivity.findViewById(R.id.tvTourName);
        category = mActivity.findViewById(R.id.category_director_menu);
        tvFrom = mActivity.findViewById(R.id.tvFrom);
    }

    public void loadTournamentfromFirebase() {
        // addValueEventListener fires once with the current data and again on every change. The
        // previous listener is removed on each call, and a listener removes itself once the
        // activity is finishing.
        if (mListener != null) {
            // Same path as the add below, so the old listener comes off the node it was attached
            // to.
            mDatabaseReference.child("tournaments").child(tourId).removeEventListener(mListener);
        }
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (mActivity.isFinishing()) {
                    dataSnapshot.getRef().removeEventListener(this);
                    return;
                }
                // Show the tournament's values in the views
                Tournament m = dataSnapshot.getValue(Tournament.class);
                // getValue returns null when the node has no data, such as an unknown tournament
                // id; the views then keep their old text.
                if (m == null) {
                    return;
                }
                name.setText(m.getName());
                status.setText(m.getStatus());
                // Counts direct children under participant, so 3 keys give "3"; String.valueOf
                // matters because setText with an int is read as a resource id.
                participant.setText(String.valueOf(dataSnapshot.child("participant").getChildrenCount()));
                date.setText(m.getDate());
                level.setText(m.getLevel());
                category.setText(m.getCategory());

                // Only the pair join screen shows where the tournament is from
                if(mActivity.getClass()==PairJoinActivity.class){
                    tvFrom.setText(m.getFrom());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        mDatabaseReference.child("tournaments").child(tourId).addValueEventListener(mListener);
    }
}
