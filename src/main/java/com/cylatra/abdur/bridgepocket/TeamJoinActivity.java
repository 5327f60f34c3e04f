/*
 * Registers a team for a tournament, whose id arrives as the "ID" intent extra. The user enters a
 * team name and an optional phone number, and builds lists of players and officials through input
 * dialogs. In each dialog, Check runs a chain: loadUsername turns the username into a user id,
 * checkUserJoined makes sure that user has no entry for this tournament, and loadUser shows the
 * profile so it can be added. The dialog widgets live in shared fields that are rebound whenever a
 * dialog opens, so the lookup callbacks always write into the most recently opened dialog.
 * Register validates the form and writes everything under one new teamsRequest key in a single
 * multi-path update.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.cylatra.abdur.bridgepocket.adapter.TeamOfficialsAdapter;
import com.cylatra.abdur.bridgepocket.adapter.TeamPlayersAdapter;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TeamJoinActivity extends AppCompatActivity {
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    /**
     * The input dialog that is currently open; adding a player or official dismisses it.
     */
    private AlertDialog dialog;

    /**
     * userId holds the id that loadUsername resolved most recently and that checkUserJoined reads.
     * tourId is part of every database path this activity writes.
     */
    private String tourId, userId;
    /**
     * The profile fetched by loadUser. Add puts this object into a list only while viewUser is
     * visible.
     */
    private User userChecked;

    private EditText etUsername, etName, etTeam, etPhone;
    private TextView tvLabelName, tvName, tvDate, tvCountry;
    private View viewUser, btnInputName;
    private Button btnCheck, btnAdd, btnRegister;
    private FloatingActionButton fabPlayer, fabOfficial;
    private CountryCodePicker ccp;

    /**
     * These lists are handed to the adapters in setRecyclerView, so changing them and then calling
     * notifyDataSetChanged refreshes the screen.
     */
    private List<User> playerList = new ArrayList<>();
    private List<User> officialList = new ArrayList<>();
    private TeamPlayersAdapter playersAdapter;
    private TeamOfficialsAdapter officialsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_join_tournament);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        tourId = getIntent().getStringExtra("ID");

        setViews();
        setRecyclerView();
    }

    public void setViews() {
        etUsername = (EditText) findViewById(R.id.etUsername);
        etTeam = (EditText) findViewById(R.id.etTeam);
        etPhone = (EditText) findViewById(R.id.etPhoneNumber);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        fabPlayer = findViewById(R.id.fab);
        fabOfficial = findViewById(R.id.fabOfficial);
        // Each tap builds a new dialog and rebinds the shared widget fields to that dialog's
        // views.
        fabPlayer.setOnClickListener(view -> showDialogInputPlayer());
        fabOfficial.setOnClickListener(view -> showDialogInputOfficial());

        btnRegister.setOnClickListener(view -> {
            // Checks run in order: team name, then at least 4 players, then a confirmation.
            // Players added by name only count toward the 4; officials don't.
            if (etTeam.getText().toString().trim().equals("")) {
                etTeam.setError("Required!");
            } else if (playerList.size() < 4) {
                Toast.makeText(this, "User must at least 4 users", Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Register to Tournament?")
                        .setMessage("Do you really want to join this tournament?")
                        .setPositiveButton(android.R.string.yes, (dialogInterface, id) -> {
                            registerToTournament();
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /**
     * Both adapters receive the activity's own list objects, not copies, so later adds show up
     * after notifyDataSetChanged.
     */
    public void setRecyclerView() {
        RecyclerView recyclerViewPlayers = findViewById(R.id.rvPlayers);
        recyclerViewPlayers.setHasFixedSize(true);
        recyclerViewPlayers.setLayoutManager(new LinearLayoutManager(this));
        playersAdapter = new TeamPlayersAdapter(this, playerList);
        recyclerViewPlayers.setAdapter(playersAdapter);

        RecyclerView recyclerViewOfficials = findViewById(R.id.rvOfficials);
        recyclerViewOfficials.setHasFixedSize(true);
        recyclerViewOfficials.setLayoutManager(new LinearLayoutManager(this));
        officialsAdapter = new TeamOfficialsAdapter(this, officialList);
        recyclerViewOfficials.setAdapter(officialsAdapter);
    }

    /**
     * load data according to inputted id
     */
    private void loadUsername() {
        String username = etUsername.getText().toString().trim().toLowerCase();
        if (username.equals("")) {
            etUsername.setError("Required");
            return;
        }

        // The input was lowercased at 123, so any character other than a-z or 0-9 fails. For
        // example, "john_doe" is rejected because of the underscore.
        if (Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE).matcher(username).find()) {
            etUsername.setError("Must not contain special character");
            return;
        } else {
            etUsername.setError(null);
        }

        // The transaction is used as a read. When usernames/<username> is empty it returns success
        // with the data unchanged, so committed means no mapping exists. When the node has a value
        // it aborts.
        databaseReference.child("usernames").child(username).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }

                return Transaction.abort();
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed,
                                   @Nullable DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    etUsername.setError(databaseError.getMessage());
                    return;
                }
                // committed is true only when the username node was empty.
                if (committed) {
                    etUsername.setError("Username not found");
                } else {
                    // After an abort the snapshot holds the node's current value, which is taken
                    // as the user's id and passed on to the join check.
                    userId = dataSnapshot.getValue().toString();
                    checkUserJoined();
                }
            }
        });
    }

    private void checkUserJoined() {
        // Same read-by-transaction pattern on users/<userId>/tournaments/<tourId>: a commit means
        // the user has no record for this tournament, and only then is the profile loaded.
        databaseReference.child("users").child(userId).child("tournaments").child(tourId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }

                return Transaction.abort();
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed,
                                   @Nullable DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    etUsername.setError(databaseError.getMessage());
                } else if (committed) {
                    // The id is passed explicitly, and loadUser's parameter shadows the field of
                    // the same name.
                    loadUser(userId);
                } else {
                    etUsername.setError("User already Joined");
                }
            }
        });
    }

    /**
     * load user data according to inputted userId
     *
     * @param userId
     */
    private void loadUser(String userId) {
        databaseReference.child("users").child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // userChecked is assigned before the duplicate checks. Hiding viewUser
                        // first clears any earlier result, so a duplicate leaves the panel hidden
                        // and Add will refuse it.
                        userChecked = dataSnapshot.getValue(User.class);
                        viewUser.setVisibility(View.GONE);

                        boolean isFoundInPlayers = false;
                        // Matching is by user id. Players added by name only have no id, so they
                        // never match.
                        for (User u : playerList) {
                            if (userId.equals(u.getUserId())) {
                                isFoundInPlayers = true;
                                break;
                            }
                        }

                        boolean isFoundInOfficials = false;
                        for (User u : officialList) {
                            if (userId.equals(u.getUserId())) {
                                isFoundInOfficials = true;
                                break;
                            }
                        }

                        if (isFoundInPlayers) {
                            etUsername.setError("User already in your players list");
                        } else if (isFoundInOfficials) {
                            etUsername.setError("User already in your officials list");
                        } else {
                            tvName.setText(userChecked.getName());
                            tvDate.setText(userChecked.getDateOfBirth());
                            tvCountry.setText(userChecked.getCountry());
                            viewUser.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A read failure is shown on the username field, and viewUser keeps its
                        // previous visibility.
                        etUsername.setError(databaseError.getMessage());
                    }
                });
    }

    /**
     * dialog appears when add more player button is clicked
     */
    public void showDialogInputPlayer() {
        // From here on, etUsername, viewUser and the tv fields refer to views inside this new
        // dialog, which replaces the previous one.
        dialog = new AlertDialog.Builder(TeamJoinActivity.this).create();
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_team_player, null);

        etUsername = (EditText) dialogView.findViewById(R.id.etUsername);
        viewUser = dialogView.findViewById(R.id.viewUser);
        tvName = (TextView) dialogView.findViewById(R.id.tvName);
        tvDate = (TextView) dialogView.findViewById(R.id.tvDate);
        tvCountry = (TextView) dialogView.findViewById(R.id.tvCountry);
        tvLabelName = (TextView) dialogView.findViewById(R.id.text2);
        etName = (EditText) dialogView.findViewById(R.id.etName);
        btnInputName = dialogView.findViewById(R.id.btnInputName);
        btnCheck = (Button) dialogView.findViewById(R.id.btnCheck);
        btnAdd = (Button) dialogView.findViewById(R.id.btnAdd);

        // The keyboard is hidden before the lookup so the result panel and any error stay visible.
        btnCheck.setOnClickListener(view -> {
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(this.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            loadUsername();
        });

        // Showing etName makes addPlayer take its name-only branch, unless a checked account is
        // also on screen.
        btnInputName.setOnClickListener(view -> {
            tvLabelName.setVisibility(View.VISIBLE);
            etName.setVisibility(View.VISIBLE);
        });

        btnAdd.setOnClickListener(view -> {
            addPlayer();

            View currentFocus = this.getCurrentFocus();

            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(this.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * add player after check is clicked
     * show error if not checked
     */
    public void addPlayer() {
        // A checked account is used before a typed name. isShown needs the view and all its
        // ancestors to be visible, so an unchecked or rejected lookup falls through.
        if (viewUser.isShown()) {
            playerList.add(userChecked);
            playersAdapter.notifyDataSetChanged();
            dialog.dismiss();
        } else if (etName.isShown()) {
            String name = etName.getText().toString().trim();
            if (name.equals("")) {
                etName.setError("Required!");
            } else {
                // A name-only user has a null userId. registerToTournament stores these under
                // numbered "player N" keys instead of an account id.
                User user = new User();
                user.setName(name);
                playerList.add(user);
                playersAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        } else {
            String username = etUsername.getText().toString().trim();
            if (username.equals("")) {
                etUsername.setError("Required!");
            } else {
                etUsername.setError("Click Check");
            }
        }
    }

    /**
     * dialog appears when add more official button is clicked
     */
    public void showDialogInputOfficial() {
        dialog = new AlertDialog.Builder(TeamJoinActivity.this).create();
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_team_official, null);

        etUsername = (EditText) dialogView.findViewById(R.id.etUsername);
        viewUser = dialogView.findViewById(R.id.viewUser);
        tvName = (TextView) dialogView.findViewById(R.id.tvName);
        tvDate = (TextView) dialogView.findViewById(R.id.tvDate);
        tvCountry = (TextView) dialogView.findViewById(R.id.tvCountry);
        btnCheck = (Button) dialogView.findViewById(R.id.btnCheck);
        btnAdd = (Button) dialogView.findViewById(R.id.btnAdd);

        btnCheck.setOnClickListener(view -> {
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(this.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            loadUsername();
        });

        btnAdd.setOnClickListener(view -> {
            // Officials can only be added from a checked account; this dialog has no name-only
            // path.
            if (viewUser.isShown()) {
                officialList.add(userChecked);
                officialsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            } else {
                String username = etUsername.getText().toString().trim();
                if (username.equals("")) {
                    etUsername.setError("Required!");
                } else {
                    etUsername.setError("Click Check");
                }
            }

            // The keyboard is hidden after every Add tap, whether or not anything was added.
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(this.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * register to teamsRequest node in database
     */
    private void registerToTournament() {
        // This local progress dialog shadows the dialog field, so the input dialog reference stays
        // unchanged.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Register to Tournament");
        dialog.setCancelable(false);
        dialog.show();

        // push().getKey() creates a unique key on the client without writing anything; the key
        // only appears in the database through the update below.
        String teamId = databaseReference.child("teamsRequest").child(tourId).push().getKey();

        Map<String, Object> dataUpdate = new HashMap<>();
        dataUpdate.put("/teamsRequest/" + tourId + "/" + teamId + "/teamName", etTeam.getText().toString().trim());

        // An empty phone is left out entirely. Otherwise one leading zero is removed, dashes are
        // stripped, and the picker's code is prefixed with a space. For example, with country code
        // 62, "0812-345" becomes "62 812345".
        String phone = etPhone.getText().toString();
        if (!phone.equals("")) {
            if (phone.charAt(0) == '0') {
                phone = phone.substring(1);
            }
            phone = ccp.getSelectedCountryCode() + " " + phone.replaceAll("-","");
            dataUpdate.put("/teamsRequest/" + tourId + "/" + teamId + "/phone", phone);
        }

        // players without an account are numbered separately
        int playerIndex = 0;
        // Despite its name, this counts accounts in both lists: players and officials that have a
        // user id.
        int playerAttached = 0;
        for (User user : playerList) {
            if (user.getUserId() != null) {
                dataUpdate.put("/teamsRequest/" + tourId + "/" + teamId + "/players/" + user.getUserId(), user.getName());
                playerAttached++;
            } else {
                // Unregistered players are keyed by their own counter. For example, players [alice
                // (id a1), Bob, Cara] give players/a1, players/player 0 and players/player 1, and
                // playerAttached ends at 1.
                dataUpdate.put("/teamsRequest/" + tourId + "/" + teamId + "/players/player " + playerIndex, user.getName());
                playerIndex++;
            }
        }

        // Officials without a user id are skipped. Every official in this list carries an id
        // anyway, because the official dialog only adds checked accounts.
        for (User user : officialList) {
            if (user.getUserId() != null) {
                dataUpdate.put("/teamsRequest/" + tourId + "/" + teamId + "/officials/" + user.getUserId(), user.getName());
                playerAttached++;
            }
        }

        // This requirement is checked after the map is built but before any write, so nothing
        // reaches the database when no account is attached.
        if (playerAttached == 0) {
            dialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("Attach at least 1 Account")
                    .setMessage("You must add at least 1 account in players list or officials list")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // updateChildren applies every path in the map in a single write. Only after it succeeds
        // does the OK button close the activity; on failure the form stays open for another try.
        databaseReference.updateChildren(dataUpdate).addOnCompleteListener((Task<Void> task) -> {
            dialog.dismiss();
            if (task.isSuccessful()) {
                new AlertDialog.Builder(this)
                        .setTitle("Registration Success")
                        .setMessage("Wait for Tournament Director to Approve your Team Registration")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish())
                        .show();
            } else {
                Toast.makeText(this, "Registration Failed, Please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
