/*
 * Shows each team of one tournament as a card with a collapsible roster, a WhatsApp link and, for
 * admins, a long-press menu to edit, delete or clone the team. Every change is written to Firebase
 * Realtime Database. The tournament id comes from the host activity's "ID" intent extra and scopes
 * the paths under teams, teamScore and tournaments. The edit dialog can open a second dialog for
 * adding officials, which drives an async chain loadUsername → checkUserJoined → loadUser; these
 * share that dialog's view fields plus userId and userChecked. Edits, deletes and saves end by
 * stamping the tournament's lastUpdate.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Items are read by index from teamList on bind, and its size is the item count.
 */
public class TeamListAdapter extends RecyclerView.Adapter <TeamListAdapter.ViewHolder>{
    /**
     * Cast to Activity throughout, so the adapter must be built with an Activity context.
     */
    Context context;
    List<Team> teamList;
    String tourId;

    /**
     * Profile loaded by loadUser for the username last checked; it is appended to the team's
     * officials when the add button is pressed while its card is shown.
     */
    private User userChecked;

    /**
     * The official-input dialog most recently opened by showDialogInputOfficial; the edit dialog
     * uses its own local of the same name.
     */
    private AlertDialog dialog;
    DatabaseReference databaseReference;
    private FirebaseAuth auth;
    /**
     * The official-dialog views are fields rather than locals so the asynchronous database
     * callbacks can set errors on etUsername and fill the user card.
     */
    private EditText etUsername;
    private View viewUser;
    private TextView tvName, tvDate, tvCountry;
    private Button btnCheck, btnAdd;
    /**
     * Id read from the usernames node by loadUsername and then used by checkUserJoined and
     * loadUser.
     */
    private String userId;

    public TeamListAdapter(List<Team> teamList, Context context) {
        this.teamList = teamList;
        this.context = context;
        // Read once here; every database path this adapter writes under teams, teamScore and
        // tournaments is keyed by it.
        this.tourId = ((Activity)context).getIntent().getStringExtra("ID");
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_team, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Names are flattened into one string list, players first, then officials tagged "
        // (Official)"; e.g. players A and B plus official C give "A", "B", "C (Official)".
        Team team = teamList.get(position);
        holder.teamName.setText(team.getTeamName());
        List<String> list = new ArrayList<>();

        for (User user : team.getPlayerList()) {
            list.add(user.getName());
        }
        for (User user : team.getOfficialList()) {
            list.add(user.getName() + " (Official)");
        }
        // The inner list is sized to fit all its rows, since a ListView nested inside a
        // RecyclerView item would otherwise not show its full content.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(context, R.layout.list_team_player, list);
        holder.listView.setAdapter(arrayAdapter);
        setListViewHeightBasedOnItems(holder.listView);

        // Claims the gesture for the inner list on press so the outer RecyclerView does not
        // intercept it, releases it on lift, and forwards every event to the list's own handling;
        // returning true marks the event consumed.
        holder.listView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Allow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            v.onTouchEvent(event);
            return true;
        });

        // Rows are recycled, so each bind resets the card to collapsed; for an empty roster the
        // expand arrow is INVISIBLE rather than GONE, so it still keeps its space.
        holder.expandLess.setVisibility(View.GONE);
        holder.expandMore.setVisibility(list.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        holder.listView.setVisibility(View.GONE);
        holder.expandMore.setOnClickListener(v -> {
            holder.expandMore.setVisibility(View.INVISIBLE);
            holder.expandLess.setVisibility(View.VISIBLE);
            holder.listView.setVisibility(View.VISIBLE);
        });
        holder.expandLess.setOnClickListener(v -> {
            holder.expandLess.setVisibility(View.GONE);
            holder.expandMore.setVisibility(View.VISIBLE);
            holder.listView.setVisibility(View.GONE);
        });

        // The stored phone has the form "countryCode number" with one space, e.g. "62 812345",
        // which becomes wa.me/62812345 once spaces are removed.
        if (team.getPhone() != null) {
            holder.btnWa.setVisibility(View.VISIBLE);
            holder.btnWa.setOnClickListener(v -> {
                Uri uri = Uri.parse("https://wa.me/" + team.getPhone().replaceAll(" ", ""));
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(i);
            });
        } else {
            holder.btnWa.setVisibility(View.GONE);
        }

        // The long-press menu is enabled only by the host activity's IS_ADMIN extra; other users
        // get no long-press handler.
        if (((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false)) {
            holder.itemView.setOnLongClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                popupMenu.inflate(R.menu.list_team);
                popupMenu.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();

                    if (id == R.id.menuEdit) {
                        showDialogEdit(team);
                        return true;
                    } else if (id == R.id.menuDelete) {
                        showDialogDelete(team);
                        return true;
                    } else if (id == R.id.menuClone) {
                        showDialogClone(team);
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
                return false;
            });
        }
    }

    /**
     * Reuses the add-team layout for editing. The player and official adapters get the team's own
     * lists, so rows added or removed in the dialog change the Team object directly, before
     * anything is saved.
     */
    public void showDialogEdit(Team team) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View mView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_add_team, null);
        EditText etTeamName = mView.findViewById(R.id.etTeam);
        EditText etPhoneNumber = mView.findViewById(R.id.etPhoneNumber);
        CountryCodePicker ccp = mView.findViewById(R.id.ccp);
        FloatingActionButton fab = mView.findViewById(R.id.fab);
        FloatingActionButton fabOfficial = mView.findViewById(R.id.fabOfficial);
        Button btnAdd = mView.findViewById(R.id.btnAdd);
        Button btnDelete = mView.findViewById(R.id.btnDelete);
        btnAdd.setText(R.string.save);

        RecyclerView rvPlayers = mView.findViewById(R.id.rvPlayers);
        rvPlayers.setHasFixedSize(true);
        rvPlayers.setLayoutManager(new LinearLayoutManager(context));
        List<User> playerList = team.getPlayerList();
        EtTeamPlayerAdapter playersAdapter = new EtTeamPlayerAdapter(context, playerList);
        rvPlayers.setAdapter(playersAdapter);

        RecyclerView rvOfficials = mView.findViewById(R.id.rvOfficials);
        rvOfficials.setHasFixedSize(true);
        rvOfficials.setLayoutManager(new LinearLayoutManager(context));
        List<User> officialList = team.getOfficialList();
        TeamOfficialsAdapter officialsAdapter = new TeamOfficialsAdapter(context, officialList);
        rvOfficials.setAdapter(officialsAdapter);

        etTeamName.setText(team.getTeamName());
        if (team.getPhone() != null) {
            // Splits the stored phone back into code and number, the inverse of the format built
            // on save; it expects the code, one space, then the number.
            String[] phoneCode = team.getPhone().split(" ");
            ccp.setCountryForPhoneCode(Integer.parseInt(phoneCode[0]));
            etPhoneNumber.setText(phoneCode[1]);
        }


        // Adds a blank player row; on save it is dropped if its name is still blank.
        fab.setOnClickListener(v -> {
            User user = new User();
            user.setName("");
            playerList.add(user);
            playersAdapter.notifyDataSetChanged();
        });

        fabOfficial.setOnClickListener(v -> showDialogInputOfficial(team, officialsAdapter));

        // Saving issues three separate writes: name and phone through updateChildren, then the
        // whole players node and the whole officials node replaced through setValue. The progress
        // dialog and the edit dialog close right after the writes are started, without waiting for
        // them to complete.
        btnAdd.setOnClickListener(v -> {
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Saving Team");
                progressDialog.setCancelable(false);
                progressDialog.show();

                String teamId = team.getId();
                Map<String, Object> updates = new HashMap<>();
                updates.put("teamName", etTeamName.getText().toString().trim());
                String phone = etPhoneNumber.getText().toString();
                // An empty phone field leaves the stored phone unchanged, because the key is not
                // added to the update.
                if (!phone.equals("")) {
                    // A leading zero is dropped before the country code is prefixed; e.g. code 62
                    // and input "0812345" give "62 812345".
                    if (phone.charAt(0) == '0') {
                        phone = phone.substring(1);
                    }
                    phone = ccp.getSelectedCountryCode() + " " + phone;
                    updates.put("phone", phone);
                }
                databaseReference.child("teams").child(tourId).child(teamId).updateChildren(updates);

                updates.clear();
                // Players without a real account are stored under a placeholder key "player " plus
                // their list index; e.g. a player without an account at index 2 named "Ali" gets
                // key "player 2". The index advances for every row, including skipped blank ones,
                // so placeholder keys follow list order on each save.
                int i = 0;
                for (User user : playerList) {
                    String emptyName = "player " + i;

                    // Ids already of the form "player N" are re-keyed by the current index rather
                    // than kept, so removing a row shifts later placeholders down.
                    if (user.getUserId() != null) {
                        if (!user.getUserId().contains("player ")) {
                            updates.put(user.getUserId(), user.getName());
                        } else {
                            updates.put(emptyName, user.getName());
                        }
                    } else {
                        if (!user.getName().trim().equals("")) {
                            updates.put(emptyName, user.getName());
                        }
                    }
                    i++;
                }
                databaseReference.child("teams").child(tourId).child(teamId).child("players").setValue(updates);

                updates.clear();
                // Only officials with an account id are saved, and each is linked to this team
                // under users/<id>/tournaments/<tourId>.
                for (User user : officialList) {
                    if (user.getUserId() != null) {
                        updates.put(user.getUserId(), user.getName());
                        databaseReference.child("users").child(user.getUserId()).child("tournaments").child(tourId).setValue(teamId);
                    }
                }
                databaseReference.child("teams").child(tourId).child(teamId).child("officials").setValue(updates);
                lastUpdate();
                progressDialog.dismiss();
                dialog.dismiss();
        });

        dialog.setView(mView);
        dialog.show();
    }

    /**
     * Deletion first asks for confirmation; the removal itself runs in checkTeamTMs after DELETE
     * is pressed.
     */
    private void showDialogDelete(Team team) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Delete team " + "\"" + team.getTeamName() + "\"?")
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel())
                .setPositiveButton("DELETE", (dialog, which) -> {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Deleting Team");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    checkTeamTMs(team, dialog, progressDialog);
                }).create();
        alertDialog.show();
    }

    /**
     * Reads the team's teamScore entries once and counts those with an idTeamMatch; any such entry
     * blocks deletion with a message. Otherwise the team node is removed, along with the
     * tournament link of each player with a real id and of each official with an id. The progress
     * dialog is dismissed in every outcome.
     */
    private void checkTeamTMs(Team team, DialogInterface dialog, ProgressDialog progressDialog) {
        databaseReference.child("teamScore").child(tourId).child(team.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int totalTM = 0;
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String idTeamMatch = dataSnapshot.child("idTeamMatch").getValue(String.class);
                    if (idTeamMatch != null) {
                        totalTM++;
                    }
                }
                if (totalTM > 0) {
                    new android.app.AlertDialog.Builder(context)
                            .setTitle("Delete Team Rejected")
                            .setMessage("You must delete This Team's Team Matches First")
                            .setPositiveButton(android.R.string.ok, (dialog1, which) -> dialog1.dismiss())
                            .show();
                } else {
                    databaseReference.child("teams").child(tourId).child(team.getId()).removeValue();
                    List<User> userList = team.getPlayerList();
                    for (User user : userList) {
                        // Placeholder ids containing "player" have no user node, so no link is
                        // removed for them.
                        if (user.getUserId() != null && !user.getUserId().contains("player")) {
                            databaseReference.child("users").child(user.getUserId()).child("tournaments").child(tourId).removeValue();
                        }
                    }
                    List<User> officialList = team.getOfficialList();
                    for (User official : officialList) {
                        if (official.getUserId() != null) {
                            databaseReference.child("users").child(official.getUserId()).child("tournaments").child(tourId).removeValue();
                        }
                    }
                    lastUpdate();
                    dialog.dismiss();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the team, under the same team id, into another tournament the current user directs.
     * The spinner is filled asynchronously, so the clone button is wired only after the tournament
     * list arrives, and it stays disabled if that list is empty.
     */
    private void showDialogClone(Team team) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view1 = LayoutInflater.from(context).inflate(R.layout.dialog_clone_by_tour, null);
        Spinner spinTour = view1.findViewById(R.id.spinTour);
        Button btnClone = view1.findViewById(R.id.btnClone);

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Load Tournaments");
        progressDialog.show();

        loadUserTournaments(tourIds -> {
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, tourIds);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinTour.setAdapter(adapter);
            btnClone.setEnabled(!tourIds.isEmpty());
            progressDialog.dismiss();

            btnClone.setOnClickListener(v1 -> {
                progressDialog.setMessage("Cloning Team");
                progressDialog.show();

                // The spinner shows exactly tourIds, so its selected position indexes that list
                // directly.
                String idTour = tourIds.get(spinTour.getSelectedItemPosition());
                Map<String, Object> updates = new HashMap<>();
                // Every write, e.g. /teams/T2/<teamId>/teamName and /users/<uid>/tournaments/T2,
                // goes into one multi-path updateChildren call, so the copy and the user links are
                // applied together or not at all.
                String basePath = "/teams/" + idTour + "/" + team.getId();

                updates.put(basePath + "/teamName", team.getTeamName());
                updates.put(basePath + "/phone", team.getPhone());

                List<User> playerList = team.getPlayerList();
                for (User player : playerList) {
                    updates.put(basePath + "/players/" + player.getUserId(), player.getName());

                    // Only accounts get a tournament link; placeholder players are copied under
                    // their placeholder key alone.
                    if (player.getUserId() != null && !player.getUserId().contains("player")) {
                        updates.put("/users/" + player.getUserId() + "/tournaments/" + idTour, team.getId());
                    }
                }
                List<User> officialList = team.getOfficialList();
                for (User official : officialList) {
                    if (official.getUserId() != null) {
                        updates.put(basePath + "/officials/" + official.getUserId(), official.getName());
                        updates.put("/users/" + official.getUserId() + "/tournaments/" + idTour, team.getId());
                    }
                }

                databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        alertDialog.dismiss();
                        Toast.makeText(context, "Cloning Team Successful", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Cloning Team Failed", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });

        alertDialog.setView(view1);
        alertDialog.show();
    }

    /**
     * Reads the current user's tournaments map once and keeps the keys whose value is "director",
     * compared case-insensitively; e.g. {T1: "Director", T2: some team id} yields [T1]. A
     * cancelled read shows the error and passes an empty list, so the callback runs in both
     * outcomes.
     */
    private void loadUserTournaments(final ObjectCallback<List<String>> callback) {
        databaseReference.child("users").child(auth.getUid()).child("tournaments").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> tourIds = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String role = dataSnapshot.getValue(String.class);
                    if (role != null && role.toLowerCase(Locale.ROOT).equals("director")) {
                        tourIds.add(dataSnapshot.getKey());
                    }
                }
                callback.onCallback(tourIds);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                callback.onCallback(new ArrayList<>());
            }
        });
    }

    /**
     * Builds the official lookup dialog and stores its views in fields for the async check chain.
     * The check button hides the keyboard, then starts loadUsername.
     */
    public void showDialogInputOfficial(Team team, TeamOfficialsAdapter adapter) {
        dialog = new AlertDialog.Builder(context).create();
        View mView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_input_team_official, null);
        etUsername = mView.findViewById(R.id.etUsername);
        viewUser = mView.findViewById(R.id.viewUser);
        tvName = mView.findViewById(R.id.tvName);
        tvDate = mView.findViewById(R.id.tvDate);
        tvCountry = mView.findViewById(R.id.tvCountry);
        btnCheck = mView.findViewById(R.id.btnCheck);
        btnAdd = mView.findViewById(R.id.btnAdd);

        btnCheck.setOnClickListener(v -> {
            // Close keyboard
            View view = ((Activity)context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            loadUsername(team);
        });

        btnAdd.setOnClickListener(v -> {
            // The user card is made visible only when loadUser accepts a user, so this check keeps
            // unchecked names out; otherwise the error says whether the name is missing or just
            // not checked yet.
            if (viewUser.isShown()) {
                team.getOfficialList().add(userChecked);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } else {
                if (etUsername.getText().toString().trim().equals("")) {
                    etUsername.setError("Required!");
                } else {
                    etUsername.setError("Click Check");
                }
            }
        });

        dialog.setView(mView);
        dialog.show();
    }

    /**
     * Validates the typed username, then looks it up under usernames/<name>.
     */
    private void loadUsername(Team team) {
        String username = etUsername.getText().toString().trim().toLowerCase();

        if (username.equals("")) {
            etUsername.setError("Required");
        } else {
            // After lowercasing, any character other than a letter or digit rejects the name; e.g.
            // "john_doe" fails on "_".
            Pattern pattern = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(username);
            if (matcher.find()) {
                etUsername.setError("Must not contain special character");
            } else {
                etUsername.setError(null);
                // Check if the username exists and does not belong to the current user
                databaseReference.child("usernames").child(username).runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        if (currentData.getValue() == null) {
                            return Transaction.success(currentData);
                        } else {
                            return Transaction.abort();
                        }
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                        // A committed transaction means the username node was empty
                        if (committed) {
                            etUsername.setError("Username not found");
                        } else if (error != null || currentData == null || currentData.getValue() == null) {
                            etUsername.setError(error != null ? error.getMessage() : "Username not found");
                        } else {
                            // The stored value is taken as the owner's user id, and the lookup
                            // stops if it is the signed-in user's own id.
                            userId = currentData.getValue().toString();
                            if (userId.equals(auth.getUid())) {
                                etUsername.setError("This is your Username");
                            } else {
                                checkUserJoined(team);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same read-by-transaction pattern on users/<userId>/tournaments/<tourId>. An empty
     * node commits, meaning the user is in no team of this tournament yet, so the chain goes on to
     * loadUser; an existing entry aborts and is reported as already joined.
     */
    private void checkUserJoined(Team team) {
        databaseReference.child("users").child(userId).child("tournaments").child(tourId).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                if (currentData.getValue() == null) {
                    return Transaction.success(currentData);
                } else {
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                // A committed transaction means the user has not joined this tournament yet
                if (error != null) {
                    etUsername.setError(error.getMessage());
                } else if (committed) {
                    loadUser(userId, team);
                } else {
                    etUsername.setError("User already Joined");
                }
            }
        });
    }

    /**
     * Fetches the profile into userChecked and shows its card only if the user is not already in
     * this team's players or officials. The card is hidden first, so a result from an earlier
     * check cannot stay visible.
     */
    private void loadUser(String userId, Team team) {
        databaseReference.child("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                userChecked = snapshot.getValue(User.class);
                viewUser.setVisibility(View.GONE);

                boolean isPlayer = false;
                // Compares by user id against the in-memory team lists, which include unsaved
                // changes made in the edit dialog.
                for (User player : team.getPlayerList()) {
                    if (userId.equals(player.getUserId())) {
                        isPlayer = true;
                        break;
                    }
                }

                boolean isOfficial = false;
                for (User official : team.getOfficialList()) {
                    if (userId.equals(official.getUserId())) {
                        isOfficial = true;
                        break;
                    }
                }

                if (isPlayer) {
                    etUsername.setError("User already in your players list");
                } else if (isOfficial) {
                    etUsername.setError("User already in your officials list");
                } else {
                    tvName.setText(userChecked.getName());
                    tvDate.setText(userChecked.getDateOfBirth());
                    tvCountry.setText(userChecked.getCountry());
                    viewUser.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                etUsername.setError(error.getMessage());
            }
        });
    }

    /**
     * Stamps the tournament's lastUpdate with the current time as "yyyy/MM/dd HH:mm", a 24-hour
     * string to the minute, in the device's default locale and time zone.
     */
    public void lastUpdate() {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String date = df.format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(date);
    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    /**
     * Caches the card's views so binding does not look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView teamName;
        ListView listView;
        ImageView expandMore, expandLess;
        ImageView btnWa;

        public ViewHolder(View view) {
            super(view);
            teamName = view.findViewById(R.id.tvTeamName);
            expandMore = view.findViewById(R.id.expand_more);
            expandLess = view.findViewById(R.id.expand_less);
            listView = view.findViewById(R.id.listView);
            btnWa = view.findViewById(R.id.btnWa);
        }
    }

    // Method for Setting the Height of the ListView dynamically,
    // so that all of its items are shown.
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        // Returns false and changes nothing when the list has no adapter.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            // Get total height of all items.
            int totalItemsHeight = 0;
            // Each item is measured with a width of at most 500dp in pixels (e.g. 1000px at
            // density 2) and an unbounded height, and the heights are summed.
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                float px = 500 * (listView.getResources().getDisplayMetrics().density);
                item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }
            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Final height is the items, plus (count − 1) dividers, plus vertical padding; e.g. 3
            // items of 48px, 2px dividers and 8px padding top and bottom give 144 + 4 + 16 =
            // 164px.
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        } else {
            return false;
        }
    }
}
