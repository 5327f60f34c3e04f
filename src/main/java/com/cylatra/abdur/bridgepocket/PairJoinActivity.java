/*
 * Lets the signed-in user register a pair for the tournament whose key arrives as the "ID" extra,
 * either with a registered partner found by username or with a partner typed in by name. onCreate
 * starts live reads of the tournament and its pair count, plus a one-off read of the user's own
 * name into name1. The Check button runs loadUsername, which resolves the username to a user id
 * and then passes through checkPartnerJoined and loadUser, ending with the partner's profile shown
 * in viewUser. join decides the partner mode from which panel is visible. It writes the pair and
 * the tournament index entries in one multi-path update, then opens PairActivity.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Tournament;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PairJoinActivity extends AppCompatActivity {
    private FirebaseAuth auth;
    private DatabaseReference databaseReference;
    private TextView tvTourName, tvStatus, tvParticipants, tvDate, tvLevel, tvCategory, tvFrom, tvName, tvBirthDate, tvCountry, tvLabelName;
    private EditText etUsername, etFrom, etName;
    private View viewUser;
    /**
     * partnerId holds the user id found by the last username check; name1 is the signed-in user's
     * name and stays null until loadName's read returns, which join checks before writing.
     */
    private String tourId, username, partnerId, name1, name2;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy and later checks can detach them; userListener always belongs to the path
     * held in userRef.
     */
    private ValueEventListener tournamentListener, pairsListener, userListener;
    private DatabaseReference userRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_join_tournament);

        auth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Every database path on this screen is built from this key.
        tourId = getIntent().getStringExtra("ID");

        setViews();
        loadTournament();
        loadName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pairsListener is set only after the first tournament snapshot and userListener only
        // after a successful partner check, so either may still be null here.
        if (tournamentListener != null) databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        if (pairsListener != null) databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        if (userListener != null) userRef.removeEventListener(userListener);
    }

    private void setViews() {
        tvTourName = findViewById(R.id.tvTourName);
        tvStatus = findViewById(R.id.tvStatus);
        tvParticipants = findViewById(R.id.tvParticipants);
        tvDate = findViewById(R.id.tvDate);
        tvLevel = findViewById(R.id.tvLevel);
        tvCategory = findViewById(R.id.tvCategory);

        tvFrom = findViewById(R.id.tvFrom);
        etUsername = findViewById(R.id.etUsername);
        etFrom = findViewById(R.id.etFrom);

        tvName = findViewById(R.id.tvName);
        tvBirthDate = findViewById(R.id.tvBirthDate);
        tvCountry = findViewById(R.id.tvCountry);

        View btnInputName = findViewById(R.id.btnInputName);
        Button btnCheck = findViewById(R.id.btnCheck);
        Button btnJoin = findViewById(R.id.btnJoin);

        viewUser = findViewById(R.id.viewUser);
        tvLabelName = findViewById(R.id.text2);
        etName = findViewById(R.id.etName);

        // The keyboard is closed only when some view holds focus, since getCurrentFocus can return
        // null; loadUsername then re-reads the field itself.
        btnCheck.setOnClickListener(view -> {
            username = etUsername.getText().toString().trim().toLowerCase();
            View view1 = this.getCurrentFocus();
            if (view1 != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
            }
            loadUsername();
        });

        // Only reveals the free-text partner name field; join treats a visible etName as the
        // name-only partner mode unless a checked user card is also showing.
        btnInputName.setOnClickListener(view -> {
            tvLabelName.setVisibility(View.VISIBLE);
            etName.setVisibility(View.VISIBLE);
            etName.requestFocus();
        });

        btnJoin.setOnClickListener(view -> join());
    }

    public void loadTournament() {
        tournamentListener = databaseReference.child("tournaments").child(tourId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Tournament tournament = dataSnapshot.getValue(Tournament.class);
                        // A missing tournament node maps to null and leaves the header as it was.
                        if (tournament == null) return;
                        tvTourName.setText(tournament.getName());
                        tvStatus.setText(tournament.getStatus());
                        tvDate.setText(tournament.getDate());
                        tvLevel.setText(tournament.getLevel());
                        tvCategory.setText(tournament.getCategory());
                        tvFrom.setText(tournament.getFrom());
                        // Called on every tournament update, but loadPairs attaches its listener
                        // only once.
                        loadPairs();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    public void loadPairs() {
        if (pairsListener != null) return;
        pairsListener = databaseReference.child("pairs").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The participant count is the number of pair entries under this tournament, one
                // per joined pair.
                tvParticipants.setText(String.valueOf(dataSnapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void loadUsername() {
        String name = etUsername.getText().toString().trim().toLowerCase();

        if (name.equals("")) {
            etUsername.setError("Required");
            return;
        }

        // The input is already lower-cased, so any character outside a-z and 0-9 fails: "abc.d" is
        // rejected at the dot, while "Abc7" passes as "abc7".
        Pattern special = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = special.matcher(name);
        boolean isInvalid = matcher.find();

        if (isInvalid) {
            etUsername.setError("Must not contain special character");
            return;
        }

        etUsername.setError(null);

        // The transaction commits only on an empty node, so a commit means the username does not exist
        databaseReference.child("usernames").child(name)
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData.getValue() == null) {
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.abort();
                        }

                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // committed is true only on an empty node, meaning no such username. When it aborted, the snapshot holds the value stored
                        // under the username.
                        if (databaseError != null) {
                            etUsername.setError(databaseError.getMessage());
                            return;
                        }
                        // The previous partner card is hidden and its listener detached before any
                        // outcome, so join cannot pick up a partner from an earlier check.
                        viewUser.setVisibility(View.GONE);
                        if (userListener != null) userRef.removeEventListener(userListener);
                        if (committed) {
                            etUsername.setError("Username not found");
                        } else {
                            // On abort the snapshot carries the stored value, a user id, whose
                            // string form becomes partnerId.
                            partnerId = dataSnapshot.getValue().toString();
                            // Comparing with the signed-in uid refuses choosing yourself as
                            // partner.
                            if (partnerId.equals(auth.getUid())) {
                                etUsername.setError("This is your Username");
                            } else {
                                checkPartnerJoined();
                            }

                        }
                    }
                });
    }

    private void checkPartnerJoined() {
        // Same empty-node probe as the username check: a commit means the partner has no entry for
        // this tournament yet, and the node stays empty.
        databaseReference.child("users").child(partnerId).child("tournaments").child(tourId)
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData.getValue() == null) {
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.abort();
                        }

                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            etUsername.setError(databaseError.getMessage());
                            return;
                        }
                        // Only a partner without an entry for this tournament is loaded and shown;
                        // an existing entry means they already belong to a pair here.
                        if (committed) {
                            loadUser(partnerId);
                        } else {
                            etUsername.setError("User already Joined");
                        }
                    }
                });
    }

    private void loadName() {
        databaseReference.child("users").child(auth.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Fills name1 for join; until this returns, join refuses and restarts the read.
                name1 = dataSnapshot.child("name").getValue().toString();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void loadUser(String userId){
        // userRef is kept so loadUsername and onDestroy can detach this listener from the same
        // path.
        userRef = databaseReference.child("users").child(userId);
        userListener = userRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        User user = dataSnapshot.getValue(User.class);
                        if (user == null) return;
                        name2 = user.getName();
                        tvName.setText(name2);
                        tvBirthDate.setText(user.getDateOfBirth());
                        tvCountry.setText(user.getCountry());
                        // Showing the card is what selects the registered-partner mode in join;
                        // while attached, later profile changes refresh name2 and the card.
                        viewUser.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void join() {
        // name1 comes from an asynchronous read, so join waits for it, restarting the read and
        // asking the user to tap again.
        if (name1 == null) {
            loadName();
            Toast.makeText(this, "Loading your name, please try again", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> pair = new HashMap<>();
        pair.put("user1", auth.getUid());
        pair.put("name1", name1);
        String from = etFrom.getText().toString().trim();
        pair.put("from", from);

        // The partner mode is chosen by visibility: a shown user card wins over the name field,
        // then the name field, and with neither the user is sent back to the username check.
        // isShown also requires every ancestor to be visible.
        if (viewUser.isShown()) {
            pair.put("user2", partnerId);
            // name2 is taken from the card text, the profile name last shown by loadUser.
            pair.put("name2", tvName.getText().toString().trim());

        } else if (etName.isShown()) {
            String name = etName.getText().toString().trim();
            if (name.equals("")) {
                etName.setError("Required!");
                return;
            } else {
                pair.put("name2", name);
            }

        } else {
            String uname = etUsername.getText().toString().trim();
            if (uname.equals("")) {
                etUsername.setError("Required!");
            } else {
                etUsername.setError("Click Check");
            }
            return;
        }

        etName.setError(null);
        etUsername.setError(null);
        // Non-cancelable, so the dialog stays until the update's completion callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Joining Tournament");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // push() creates the pair key locally, so it can be used in the index entries of the same
        // update.
        String pairId = databaseReference.child("pairs").child(tourId).push().getKey();
        Map<String, Object> update = new HashMap<>();
        // All paths go into one updateChildren call, so the pair and its index entries are written
        // together or not at all. With tournament T, pair key K and users A and B, /pairs/T/K gets
        // the map and /users/A/tournaments/T and /users/B/tournaments/T both get K. A name-only
        // partner adds no second index entry.
        update.put("/pairs/" + tourId + "/" + pairId, pair);
        update.put("/users/" + auth.getUid() + "/tournaments/" + tourId, pairId);
        if (pair.get("user2") != null)
            update.put("/users/" + pair.get("user2") + "/tournaments/" + tourId, pairId);
        databaseReference.updateChildren(update).addOnCompleteListener(task -> {
            progressDialog.dismiss();
            if (task.isSuccessful()) {
                // On success the pair screen opens with the tournament and pair keys, and this
                // screen closes.
                Intent intent = new Intent(this, PairActivity.class);
                intent.putExtra("ID", tourId);
                intent.putExtra("PAIR_ID", pairId);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, "Pair Join Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
