/*
 * Shows and edits the team matches of one tournament round stored in Firebase Realtime Database.
 * An admin can create matches by random, Swiss or ranked pairing, by hand, from a results page
 * link, or from uploaded HTML lineup and score files. Live listeners load the tournament's teams
 * first and then this round's matches, filling teamList, teamMap and matchList, which the adapter
 * shows. The paths that add or score a match also write per-team round entries under teamScore,
 * then chain sumTeamVP for both teams so the running VP and IMP totals are rewritten together. VP
 * come from IMP margins through calculateVP. Page and file parsing splits the HTML on fixed
 * markers on worker threads and posts its messages back to the main looper.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.TeamMatchAdapter;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.SwissMatch;
import com.cylatra.abdur.bridgepocket.object.SwissPairing;
import com.cylatra.abdur.bridgepocket.object.SwissRound;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;
import com.cylatra.abdur.bridgepocket.object.TeamScore;
import com.cylatra.abdur.bridgepocket.object.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One round's match list. The admin controls are looked up only when the host activity's intent
 * carries IS_ADMIN as true, so fab, the action cards and backDrop stay null for other users.
 */
public class TeamMatchFragment extends Fragment {

    /**
     * Argument keys that newInstance writes into the bundle and onCreateView reads back.
     */
    private static final String KEY_ROUND = "round";
    private static final String KEY_ROUND_LIST = "roundList";

    private TeamMatchAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    private FloatingActionButton fab;
    /**
     * Admin action cards. They are looked up only for admins and animated in and out by
     * toggleFabMode.
     */
    private CardView cvPairRandom, cvPairSwiss, cvPairRank, cvTM, cvUploadJsKO, cvUploadJsHtml;
    /**
     * Whether the action menu is open. rotateFab returns the new state and toggleFabMode stores it
     * here.
     */
    private boolean isRotate;
    /**
     * Document picked through chooseFile. onActivityResult sets it before a reader thread opens it
     * through the content resolver.
     */
    private Uri uriFile;
    /**
     * Pairing modes passed along pair, loadTeamScore and generateTeamMatches to choose how teams
     * are ordered and paired.
     */
    private final int PAIR_RANDOM = 0, PAIR_SWISS = 1, PAIR_RANK = 2;
    /**
     * Request codes handed to startActivityForResult. onActivityResult switches on them to pick
     * the HTML reader.
     */
    private final int PICK_FILE_JS_HTML = 0, PICK_FILE_JS_KO = 1;
    /**
     * Overlay made visible while the menu is open. Tapping it calls toggleFabMode, which closes
     * the menu.
     */
    private View backDrop;

    private DatabaseReference databaseReference;
    /**
     * Kept so each listener can be detached before a new one is attached and again in onPause.
     * Without that, every refresh would add another listener writing into the same lists.
     */
    private ValueEventListener teamListener, matchListener;
    /**
     * This round's matches sorted by table. The match listener clears and refills this list in
     * place, and notifyDataSetChanged follows.
     */
    private List<TeamMatch> matchList = new ArrayList<>();
    /**
     * Teams sorted by name, with the synthetic bye team appended last on every load. pair relies
     * on that position when it drops the final element.
     */
    private List<Team> teamList = new ArrayList<>();
    /**
     * Team id to team, including the key bye. loadMatch uses it to turn htId and vtId into display
     * names.
     */
    private Map<String, Team> teamMap = new HashMap<>();
    /**
     * The manual add dialog. The manual and link paths dismiss it once the recomputed totals are
     * saved.
     */
    private AlertDialog dialogAdd;
    /**
     * Progress dialog shared by all flows. Several flows replace it with a new instance, and
     * worker threads and async callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Round key of the form Round 3. Several methods strip the Round prefix and parse the rest as
     * an int, so any other form throws NumberFormatException.
     */
    private String round;
    /**
     * Round keys in the order loadTeamScore walks them to build running totals.
     */
    private List<String> roundList;
    /**
     * Tournament id from the host activity's intent. It roots the team, match, score and
     * tournament paths used here.
     */
    private String tourId;

    public TeamMatchFragment() {
        // Required empty public constructor
    }

    /**
     * roundList must be an ArrayList at runtime, because it is cast before being stored in the
     * bundle; any other List type throws ClassCastException here.
     */
    public static TeamMatchFragment newInstance(String round, List<String> roundList) {
        TeamMatchFragment fragment = new TeamMatchFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROUND, round);
        args.putStringArrayList(KEY_ROUND_LIST, (ArrayList<String>) roundList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_match, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The tournament id and the admin flag come from the host activity's intent, not from the
        // fragment arguments.
        tourId = getActivity().getIntent().getStringExtra("ID");
        round = getArguments().getString(KEY_ROUND);
        roundList = getArguments().getStringArrayList(KEY_ROUND_LIST);
        // Created here because pair reuses this field without making its own dialog. The flows
        // that create a new one replace this instance.
        progressDialog = new ProgressDialog(getContext());
        setViews(view);
        setRecyclerView(view);
        return view;
    }

    /**
     * Shows the refresh spinner and attaches the listeners each time the fragment resumes. onPause
     * detaches them, so the lists only change while visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipeContainer.setRefreshing(true);
        loadTeams();
    }

    private void setViews(View view) {
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // A pull to refresh reattaches the team listener, which in turn reloads the matches.
        swipeContainer.setOnRefreshListener(() -> loadTeams());
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Admin views are found and wired only inside this block. fab becomes visible at its end,
        // so non-admins never see the menu.
        if (getActivity().getIntent().getBooleanExtra("IS_ADMIN", false)) {
            fab = view.findViewById(R.id.fab);
            cvPairRandom = view.findViewById(R.id.cardRandom);
            cvPairSwiss = view.findViewById(R.id.cardSwiss);
            cvPairRank = view.findViewById(R.id.cardRank);
            cvTM = view.findViewById(R.id.cardTM);
            cvUploadJsHtml = view.findViewById(R.id.cardUploadJsHtml);
            cvUploadJsKO = view.findViewById(R.id.cardUploadJsKO);
            backDrop = view.findViewById(R.id.backDrop);

            backDrop.setOnClickListener(v -> {
                toggleFabMode(fab);
            });

            fab.setOnClickListener(v -> {
                toggleFabMode(fab);
            });

            // With no matches in this round the pairing starts at once. Otherwise the admin must
            // first confirm deleting the existing ones.
            cvPairRandom.setOnClickListener(v -> {
                if (matchList.size() == 0) {
                    pair(PAIR_RANDOM, 0);
                } else {
                    showDialogDeleteTMs("Generate Random Pairing?", "This action will delete all team matches that have been made in this round", cvPairRandom);
                }
            });

            cvPairSwiss.setOnClickListener(v -> {
                if (matchList.size() == 0) {
                    pair(PAIR_SWISS, 0);
                } else {
                    showDialogDeleteTMs("Generate Pairing for Swiss?", "This action will delete all team matches that have been made in this round", cvPairSwiss);
                }
            });

            cvPairRank.setOnClickListener(v -> {
                if (matchList.size() == 0) {
                    pair(PAIR_RANK, 0);
                } else {
                    showDialogDeleteTMs("Generate Pairing by Rank?", "This action will delete all team matches that have been made in this round", cvPairRank);
                }
            });

            // The same card uploads either a lineup or a score file; onActivityResult decides by
            // whether the round already has matches.
            cvUploadJsHtml.setOnClickListener(v -> {
                chooseFile(PICK_FILE_JS_HTML);
            });

            cvUploadJsKO.setOnClickListener(v -> {
                chooseFile(PICK_FILE_JS_KO);
            });

            cvTM.setOnClickListener(v -> {
                showDialogAdd();
            });

            // Cards start gone, transparent and shifted down by their height, so showIn can slide
            // them up from there.
            initShowOut(cvUploadJsHtml);
            initShowOut(cvPairRandom);
            initShowOut(cvPairSwiss);
            initShowOut(cvPairRank);
            initShowOut(cvTM);
            fab.setVisibility(View.VISIBLE);
        }
    }

    private void setRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same list objects this fragment later mutates in place, followed by
        // notifyDataSetChanged.
        adapter = new TeamMatchAdapter(getActivity(), matchList, teamList, round);
        recyclerView.setAdapter(adapter);
    }

    private void loadTeams() {
        // Detach the previous listener first, so a refresh or resume never leaves two listeners
        // rebuilding the same lists.
        if (teamListener != null)
            databaseReference.child("teams").child(tourId).removeEventListener(teamListener);
        teamListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Both collections are rebuilt from scratch on every change, so teams deleted in
                // the database disappear here too.
                teamList.clear();
                teamMap.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Team team = snapshot.getValue(Team.class);
                    if (team == null) continue;
                    team.setId(snapshot.getKey());
                    List<User> playerList = new ArrayList<>();
                    // Players are stored as child id to name pairs. Each becomes a User with only
                    // its id and name set.
                    for (DataSnapshot snap : snapshot.child("players").getChildren()) {
                        User user = new User();
                        user.setUserId(snap.getKey());
                        user.setName(snap.getValue().toString());
                        playerList.add(user);
                    }
                    team.setPlayerList(playerList);
                    teamList.add(team);
                    teamMap.put(snapshot.getKey(), team);
                }
                // Sorting runs before bye is added, so bye stays last whatever its name.
                Collections.sort(teamList, (t1, t2) -> t1.getTeamName().compareTo(t2.getTeamName()));
                Team team = new Team("bye", "Bye");
                teamList.add(team);
                teamMap.put("bye", team);
                // Matches are resolved against teamMap, so they load only after the teams. Each
                // team change also reattaches the match listener.
                loadMatch();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        databaseReference.child("teams").child(tourId).addValueEventListener(teamListener);
    }

    private void loadMatch() {
        if (matchListener != null)
            databaseReference.child("tournamentTMs").child(tourId).child(round).removeEventListener(matchListener);
        matchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                matchList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    TeamMatch teamMatch = snapshot.getValue(TeamMatch.class);
                    // Skip a match whose team ids are missing, or that points at a team absent
                    // from teamMap or without a name. Such a match never reaches the list or the
                    // adapter.
                    if (teamMatch == null || teamMatch.getHtId() == null || teamMatch.getVtId() == null)
                        continue;
                    if (teamMap.get(teamMatch.getHtId()) == null || teamMap.get(teamMatch.getVtId()) == null)
                        continue;
                    if (teamMap.get(teamMatch.getHtId()).getTeamName() == null || teamMap.get(teamMatch.getVtId()).getTeamName() == null)
                        continue;
                    // The push key becomes the match id. deleteAllTMs and the score readers use it
                    // to address the match and its boards.
                    teamMatch.setId(snapshot.getKey());
                    teamMatch.setHt(teamMap.get(teamMatch.getHtId()).getTeamName());
                    teamMatch.setVt(teamMap.get(teamMatch.getVtId()).getTeamName());
                    // The round is not stored inside the match node, so it is filled in from this
                    // fragment.
                    teamMatch.setRound(round);
                    matchList.add(teamMatch);
                }
                // Order by table number, e.g. tables 3, 1, 2 become 1, 2, 3. The manual dialog's
                // default table and the score readers' table lookups work from this.
                Collections.sort(matchList, (t1, t2) -> Long.compare(t1.getTable(), t2.getTable()));
                // The spinner stops only here, after both teams and matches have arrived.
                swipeContainer.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        databaseReference.child("tournamentTMs").child(tourId).child(round).addValueEventListener(matchListener);
    }

    public void showDialogAdd() {
        dialogAdd = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_add_match, null);

        Spinner spinTable = dialogLayout.findViewById(R.id.spinTable);
        Spinner spinHt = dialogLayout.findViewById(R.id.spinHt);
        Spinner spinVt = dialogLayout.findViewById(R.id.spinVt);
        Button btnAdd = dialogLayout.findViewById(R.id.btnAdd);

        // Offer only teams not yet in a match this round, compared by name. bye is offered like
        // any team and drops out once it plays.
        List<String> teamNameList = new ArrayList<>();
        for (Team team : teamList) {
            boolean isNotPlay = true;
            for (TeamMatch teamMatch : matchList) {
                if (isNotPlay == false)
                    break;
                if (teamMatch.getHt().equals(team.getTeamName()) || teamMatch.getVt().equals(team.getTeamName()))
                    isNotPlay = false;
            }
            if (isNotPlay)
                teamNameList.add(team.getTeamName());
        }

        ArrayAdapter<String> spinAdapterTeam = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, teamNameList);
        spinAdapterTeam.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinHt.setAdapter(spinAdapterTeam);
        spinVt.setAdapter(spinAdapterTeam);

        List<String> tableList = new ArrayList<>();
        // One table per two entries, rounded up. teamList includes bye, so 7 teams plus bye gives
        // 4 tables and 8 teams plus bye gives 5.
        int totalTable = teamList.size() % 2 == 0 ? teamList.size() / 2 : teamList.size() / 2 + 1;
        for (int i = 1; i <= totalTable; i++) {
            tableList.add(String.valueOf(i));
        }
        ArrayAdapter<String> spinAdapterTable = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, tableList);
        spinAdapterTable.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTable.setAdapter(spinAdapterTable);
        // Preselect the next free table: with 2 matches that is index 2, table 3. Once every table
        // is used, it falls back to index 0, table 1.
        int table = 0;
        if (matchList.size() < tableList.size()) {
            table = matchList.size();
        }
        spinTable.setSelection(table);

        btnAdd.setOnClickListener(v -> {
            // A fresh dialog per click, so dismissing an earlier one cannot affect this save.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Adding Match");
            progressDialog.setCancelable(false);
            progressDialog.show();

            int tableNumber = Integer.parseInt(spinTable.getSelectedItem().toString());
            String teamNameHt = spinHt.getSelectedItem().toString();
            String teamNameVt = spinVt.getSelectedItem().toString();

            // The same name in both spinners would pair a team with itself. The add dialog stays
            // open so another pair can be chosen.
            if (teamNameHt.equals(teamNameVt)) {
                new AlertDialog.Builder(getContext())
                        .setMessage("HT and VT is a same team")
                        .setPositiveButton("OK", null)
                        .show();
                progressDialog.dismiss();
                return;
            }

            String teamIdHt = null;
            String teamIdVt = null;
            // Map the chosen names back to ids in one pass. The names differ, so one team never
            // fills both sides; the break only runs on a team matching neither name.
            for (Team team : teamList) {
                if (teamIdHt == null && teamNameHt.equals(team.getTeamName())) {
                    teamIdHt = team.getId();
                } else if (teamIdVt == null && teamNameVt.equals(team.getTeamName())) {
                    teamIdVt = team.getId();
                } else if (teamIdHt != null && teamIdVt != null) {
                    break;
                }
            }

            if (teamIdHt != null && teamIdVt != null) {
                // push only creates a unique key on the device; nothing is stored until
                // updateChildren runs.
                String idTeamMatch = databaseReference.child("tournamentTMs").child(tourId).child(round).push().getKey();
                // All paths go into one multi-path update, so the match and the score entries are
                // written together or not at all.
                Map<String, Object> childUpdate = new HashMap<>();
                String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
                childUpdate.put(key + "/table", tableNumber);
                childUpdate.put(key + "/htId", teamIdHt);
                childUpdate.put(key + "/vtId", teamIdVt);
                // A real team facing bye gets 12.0 VP in the match and in its round score. key is
                // reassigned to the score path, but the two bye cases exclude each other, so the
                // next check still sees the match path.
                if (!teamIdHt.equals("bye") && teamIdVt.equals("bye")) {
                    childUpdate.put(key + "/htVP", 12.0);
                    key = "/teamScore/" + tourId + "/" + teamIdHt + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                    childUpdate.put(key + "/vp", 12.0);
                }
                if (!teamIdVt.equals("bye") && teamIdHt.equals("bye")) {
                    childUpdate.put(key + "/vtVP", 12.0);
                    key = "/teamScore/" + tourId + "/" + teamIdVt + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                    childUpdate.put(key + "/vp", 12.0);
                }
                // For two real teams only each team's link to the match is written here; no VP are
                // set for either side.
                if (!teamIdHt.equals("bye") && !teamIdVt.equals("bye")) {
                    key = "/teamScore/" + tourId + "/" + teamIdHt + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                    key = "/teamScore/" + tourId + "/" + teamIdVt + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                }

                // Effectively final copies so the ids can be captured by the completion lambdas.
                String fnTeamIdHt = teamIdHt;
                String fnTeamIdVt = teamIdVt;
                databaseReference.updateChildren(childUpdate).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Add Team Match Failed", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The same map is reused to collect both teams' recomputed totals. sumTeamVP
                    // is chained so both land in one update.
                    childUpdate.clear();
                    sumTeamVP(fnTeamIdHt, childUpdate, childUpdate1 -> {
                        sumTeamVP(fnTeamIdVt, childUpdate1, childUpdate2 -> {
                            databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task1 -> {
                                progressDialog.dismiss();
                                if (task1.isSuccessful()) {
                                    lastUpdate();
                                    dialogAdd.dismiss();
                                } else {
                                    Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        });
                    });
                });
            } else {
                new AlertDialog.Builder(getContext())
                        .setMessage("Team not found, please try again")
                        .setPositiveButton("OK", null)
                        .show();
                progressDialog.dismiss();
            }
        });

        dialogAdd.setView(dialogLayout);
        dialogAdd.show();
    }

    public void loadHTML(int table, String link, String htName, String vtName, String htId, String vtId) {
        // Network reads are not allowed on the main thread in Android, so the page is fetched on a
        // new thread.
        new Thread(() -> {
            try {
                // Drops any existing &u suffix; a fixed one is appended before each fetch.
                String pageUrl = link.split("&u")[0];
                // The result site's address is one setting; the links below are built from it.
                String site = getString(R.string.result_site);
                String htmlMatch = "";
                boolean isError = true;
                int loop = 0;

                while (isError) {
                    // A link that is not a direct page link on the result site, or that contains
                    // #, is taken as an id to look up in the team games archive.
                    if (!link.contains(site.split("//")[1] + "tview.php?t=") || link.contains("#")) {
                        URL url = new URL(site + "tarchive.php?offset=0&m=team&d=Team%20Games");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                // The first archive line linking to that id is kept. If none
                                // matches, line is null, the split below throws, and the catch
                                // reports a bad link.
                                if (line.contains("href=\"tview.php?t=" + link.replace("#", "")))
                                    break;
                            }
                        } finally {
                            reader.close();
                        }
                        // Takes the href value from the matched line and prefixes the site address
                        // to make it absolute.
                        pageUrl = site + line.split("href=\"")[1].split("\"")[0];
                    }

                    pageUrl += "&u=bridgepocket";
                    URL url = new URL(pageUrl);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                    htmlMatch = builder.toString();
                    // A page containing the fatal class counts as a failed load, and the loop
                    // fetches it again.
                    isError = htmlMatch.contains("class=\"fatal\"");

                    // Three failed loads end the attempt. The toast is posted to the main looper
                    // because this is a worker thread.
                    if (isError && ++loop == 3) {
                        progressDialog.dismiss();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(getContext(), "Adding Match failed, please check your link!", Toast.LENGTH_LONG).show();
                        });
                        return;
                    }
                }

                // parseLinkData runs on this worker thread too, with the final page address and
                // its full text.
                parseLinkData(table, pageUrl, htName, vtName, htId, vtId, htmlMatch);
            } catch (Exception e) {
                // Any exception, whether from the URL, the read or a split, ends with the same
                // toast.
                e.printStackTrace();
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getContext(), "Adding Match failed, please check your link!", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    public void parseLinkData(int table, String link, String htname, String vtname, String htid, String vtid, String fullBody) {
        String idTeamMatch = databaseReference.child("tournamentTMs").child(tourId).child(round).push().getKey();
        // The page is cut apart on fixed HTML fragments. A layout that differs throws an index
        // error, which loadHTML's catch turns into a toast.
        String htHost = fullBody.split("Host</td><td class=\"bbo_tlv username\">")[1].split("<")[0];
        // Seat names are taken in page order and named here as if the first page team were home.
        // The writes below swap them when isSameOrder is false.
        String table1 = fullBody.split("Table 1</th></tr></thead><tbody><tr><td></td><td>")[1];
        String htN = table1.split("<")[0];
        String[] rows = table1.split("</td><td></td></tr><tr><td>");
        String vtW = rows[1].split("<")[0];
        String eastPart = rows[2].split("</table></td><td>")[1];
        String vtE = eastPart.split("<")[0];
        String southPart = eastPart.split("</td><tr><td></td><td>")[1];
        String htS = southPart.split("<")[0];
        String teamPart = southPart.split("</td></tr><tr><td>")[1];
        String team1 = teamPart.split("<")[0];
        String[] teamCells = teamPart.split("</td><td>");
        String team2 = teamCells[1].split("<")[0];
        String vtN = teamCells[2];
        String htW = rows[3].split("<")[0];
        String table2 = rows[4].split("</table></td><td>")[1];
        String htE = table2.split("<")[0];
        String boardPart = table2.split("</td><tr><td></td><td>")[1];
        String vtS = boardPart.split("<")[0];

        // Fuzzy-match both page team names against the chosen home and visiting names. Page names
        // and the app's names need not be spelled alike.
        double a = similarity(team1, htname);
        double b = similarity(team2, htname);
        double c = similarity(team1, vtname);
        double d = similarity(team2, vtname);
        // True when the first team on the page is the home team
        boolean isSameOrder;

        // The chosen name with the stronger best match decides. E.g. a=0.9, b=0.2, c=0.3, d=0.8:
        // 0.9 beats 0.8, and b is not above a, so team1 is home.
        if (Math.max(a, b) > Math.max(c, d)) {
            isSameOrder = !(b > a);
        } else {
            isSameOrder = !(c > d);
        }

        Map<String, Object> childUpdate = new HashMap<>();
        // Each piece after index 0 is one board; index 0 is the text before the first board cell.
        String[] boards = boardPart.split("class='boardcell'");
        for (int i = 1; i < boards.length; i++) {
            String board = boards[i];
            String[] resultcell = board.split("class='resultcell'");
            String[] score = board.split("<span class='score thin'>");
            // The nine captured fields, in order: board number, first contract, its link, first
            // score, the two IMP cells, second contract, its link, second score.
            String[] save = new String[]{
                    board.split("class='boardno'>")[1].split("<")[0],
                    resultcell[1].split(">")[2].split("<")[0],
                    resultcell[1].split("href='")[1].split("'>")[0],
                    board.split("<td style='text-align: right;'>")[1].split("<")[0],
                    score[1].split("<")[0],
                    score[2].split("<")[0],
                    resultcell[2].split(">")[2].split("<")[0],
                    resultcell[2].split("href='")[1].split("'>")[0],
                    board.split("<td style='text-align: right'>")[1].split("<")[0]
            };

            Map<String, String> map = new HashMap<>();
            map.put("board", save[0]);
            map.put("contract1", save[1]);
            map.put("link1", save[2]);
            map.put("score1", save[3]);
            // IMP cells follow page order, so they are swapped when the page lists the visiting
            // team first.
            map.put("htIMP", isSameOrder ? save[4] : save[5]);
            map.put("vtIMP", isSameOrder ? save[5] : save[4]);
            map.put("contract2", save[6]);
            map.put("link2", save[7]);
            map.put("score2", save[8]);

            // Boards are keyed by board number under the new match id; deleteAllTMs removes this
            // node with the match.
            childUpdate.put("/teamBoards/" + idTeamMatch + "/" + save[0], map);
        }

        // The totals row holds the two IMP sums in page order.
        String total = boardPart.split("<td style=\"text-align: right;\">Total</td>")[1];
        int htIMP = Integer.parseInt(total.split("class=\"score thin\">")[1].split("<")[0]);
        int vtIMP = Integer.parseInt(total.split("class=\"score thin\">")[2].split("<")[0]);
        int deltaIMP = htIMP - vtIMP;

        double vp1 = 0;
        double vp2 = 0;
        // The winner's margin and the board count give its VP, and the loser gets 20 minus that. A
        // tie takes the else branch with margin 0 and gives 10.00 each. E.g. 16 boards won by 10
        // IMPs gives about 12.80 to 7.20.
        if (deltaIMP > 0) {
            vp1 = calculateVP(boards.length - 1, deltaIMP);
            vp2 = new BigDecimal(20.0 - vp1).setScale(2, RoundingMode.HALF_UP).doubleValue();
        } else {
            vp2 = calculateVP(boards.length - 1, deltaIMP * -1);
            vp1 = new BigDecimal(20.0 - vp2).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        // Seats, IMPs and VP are written in home and visiting order, using isSameOrder to swap the
        // page values when needed.
        String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
        childUpdate.put(key + "/table", table);
        childUpdate.put(key + "/htId", htid);
        childUpdate.put(key + "/vtId", vtid);
        childUpdate.put(key + "/link", link);
        childUpdate.put(key + "/htIMP", isSameOrder ? htIMP : vtIMP);
        childUpdate.put(key + "/htVP", isSameOrder ? vp1 : vp2);
        childUpdate.put(key + "/htN", isSameOrder ? htN : vtN);
        childUpdate.put(key + "/htS", isSameOrder ? htS : vtS);
        childUpdate.put(key + "/htE", isSameOrder ? htE : vtE);
        childUpdate.put(key + "/htW", isSameOrder ? htW : vtW);
        childUpdate.put(key + "/vtIMP", isSameOrder ? vtIMP : htIMP);
        childUpdate.put(key + "/vtVP", isSameOrder ? vp2 : vp1);
        childUpdate.put(key + "/vtN", isSameOrder ? vtN : htN);
        childUpdate.put(key + "/vtS", isSameOrder ? vtS : htS);
        childUpdate.put(key + "/vtE", isSameOrder ? vtE : htE);
        childUpdate.put(key + "/vtW", isSameOrder ? vtW : htW);
        // Each team's round score holds its own IMPs as impWe and the opponent's as impThey;
        // sumTeamVP totals these.
        key = "/teamScore/" + tourId + "/" + htid + "/" + round;
        childUpdate.put(key + "/idTeamMatch", idTeamMatch);
        childUpdate.put(key + "/vp", isSameOrder ? vp1 : vp2);
        childUpdate.put(key + "/impWe", isSameOrder ? htIMP : vtIMP);
        childUpdate.put(key + "/impThey", isSameOrder ? vtIMP : htIMP);
        key = "/teamScore/" + tourId + "/" + vtid + "/" + round;
        childUpdate.put(key + "/idTeamMatch", idTeamMatch);
        childUpdate.put(key + "/vp", isSameOrder ? vp2 : vp1);
        childUpdate.put(key + "/impWe", isSameOrder ? vtIMP : htIMP);
        childUpdate.put(key + "/impThey", isSameOrder ? htIMP : vtIMP);

        // Boards, match and scores go in one multi-path update. Only after it succeeds are both
        // teams' running totals recomputed and saved.
        databaseReference.updateChildren(childUpdate).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Add Team Match Failed", Toast.LENGTH_SHORT).show();
                return;
            }

            childUpdate.clear();
            sumTeamVP(htid, childUpdate, childUpdate1 -> {
                sumTeamVP(vtid, childUpdate1, childUpdate2 -> {
                    databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task1 -> {
                        progressDialog.dismiss();
                        if (task1.isSuccessful()) {
                            lastUpdate();
                            dialogAdd.dismiss();
                        } else {
                            Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            });
        });
    }

    /**
     * Returns one minus the edit distance over the longer length. E.g. Alpha and Alpha B: distance
     * 2 over 7 gives 5/7, about 0.71. Case is ignored because editDistance lowercases both sides.
     */
    public double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) {
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */
        }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Case-insensitive Levenshtein distance using a single row of length s2.length() + 1, so
     * memory grows only with s2. E.g. Abc and abd give 1.
     */
    public int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            // lastValue is the cell to the left in the row being built. It starts at i, the cost
            // of deleting the first i characters.
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0) {
                    // First row: turning an empty prefix into j characters costs j insertions.
                    costs[j] = j;
                } else {
                    if (j > 0) {
                        // At this point costs[j - 1] still holds the previous row's value, the
                        // diagonal, while costs[j] is the cell above.
                        int newValue = costs[j - 1];
                        if (s1.charAt(i - 1) != s2.charAt(j - 1)) {
                            // On a mismatch, take the cheapest of substitution, insertion or
                            // deletion plus one. On a match the diagonal carries over at no cost.
                            newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                        }
                        // Only now is costs[j - 1] overwritten with the current row's value, after
                        // it served as the diagonal.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0) {
                // The inner loop never writes the last cell back, so it is stored here.
                costs[s2.length()] = lastValue;
            }
        }
        return costs[s2.length()];
    }

    /**
     * Turns an IMP margin t over n boards into the winner's VP with two decimals. The scale is
     * kept in hundredths of a VP: index 0 is 1000 (10.00), and entries rise along convert to at
     * most 2000 (20.00).
     */
    public double calculateVP(int n, int t) {
        int L = 1000;
        // a is the margin at which convert reaches 2000: 15 times the square root of the board
        // count, e.g. 60 for 16 boards.
        double a = 15.0 * Math.sqrt(n);
        int check = 1;
        // Table size is the truncated a plus 2, so for 16 boards the indices run from 0 to 61.
        int LEN = (int) a + 2;
        int v[] = new int[LEN];
        for (int i = 0; i < LEN; i++) {
            // Raw values are capped at 2000, so no margin inside the table scores above 20.00.
            v[i] = Math.min(2 * L, convert(i, a));
        }
        // Repeat until a full pass changes nothing. Wherever the step to the next entry is larger
        // than the step from the previous one, the middle entry rises by one hundredth. When the
        // loop ends, steps never grow along the table, and entries have only gone up.
        while (check > 0) {
            check = 0;
            for (int i = 1; i < (LEN - 1); i++) {
                int d1 = v[i + 1] - v[i];
                int d2 = v[i] - v[i - 1];
                if (d1 > d2) {
                    v[i]++;
                    check++;
                }
            }
        }
        // Any margin past the last index scores 20.0; for 16 boards that is 62 IMPs or more.
        if (t > (LEN - 1)) {
            return 20.0;
        }
        // Converts hundredths to VP with two decimals. E.g. 16 boards with margin 10 start from
        // 1280, 12.80 VP, which the smoothing pass can only raise.
        return BigDecimal.valueOf(v[t] / 100.0).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * c is the square root of 5 minus 1, over 2, about 0.618, so b falls from 1 at t = 0 to c
     * cubed at t = a. The result runs from 1000 at t = 0 to 2000 at t = a; the added 0.5 makes the
     * int cast round to nearest.
     */
    public int convert(int t, double a) {
        int L = 1000;
        double c = (Math.sqrt(5.0) - 1.0) / 2.0;
        double b = Math.pow(c, ((3.0 * t) / a));
        return (int) (((1 - b) * L / (1 - c * c * c)) + (L + 0.5));
    }

    /**
     * Reads all round scores of one team and, for each round, puts the running totals up to and
     * including that round into childUpdate, then passes the map to mapCallback. It saves nothing
     * itself; callers chain two calls and save the merged map once. For bye the map is passed on
     * unchanged without a read.
     */
    public void sumTeamVP(String teamId, Map<String, Object> childUpdate, ObjectCallback<Map<String, Object>> mapCallback) {
        if (teamId.equals("bye")) {
            mapCallback.onCallback(childUpdate);
            return;
        }

        databaseReference.child("teamScore").child(tourId).child(teamId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<TeamScore> ts = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Only children whose key contains Round are treated as rounds; others under
                    // the team are skipped.
                    if (!snapshot.getKey().contains("Round "))
                        continue;
                    TeamScore teamScore = snapshot.getValue(TeamScore.class);
                    teamScore.setRound(snapshot.getKey());
                    ts.add(teamScore);
                }
                // Sorts by round number rather than key text, so Round 10 comes after Round 9
                // instead of after Round 1.
                Collections.sort(ts, new Comparator<TeamScore>() {
                    @Override
                    public int compare(TeamScore t1, TeamScore t2) {
                        return Integer.compare(Integer.parseInt(t1.getRound().replace("Round ", "")), Integer.parseInt(t2.getRound().replace("Round ", "")));
                    }
                });

                int totalImpWe = 0;
                int totalImpThey = 0;
                double vp = 0;
                for (TeamScore score : ts) {
                    vp += score.getVp();
                    totalImpWe += score.getImpWe();
                    totalImpThey += score.getImpThey();
                    // The running VP is rounded to two decimals at each step, e.g. round VP 12.5
                    // and then 7.25 give totals 12.5 and 19.75.
                    vp = new BigDecimal(vp).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    String key = "/teamScore/" + tourId + "/" + teamId + "/" + score.getRound();
                    childUpdate.put(key + "/totalVp", vp);
                    childUpdate.put(key + "/totalImpWe", totalImpWe);
                    childUpdate.put(key + "/totalImpThey", totalImpThey);
                }

                // The callback also runs when the team has no rounds, with nothing added. If the
                // read is cancelled it never runs, and the chained save never happens.
                mapCallback.onCallback(childUpdate);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * view identifies the card that asked, so the Pair button restarts that same pairing mode
     * after the deletion.
     */
    private void showDialogDeleteTMs(String title, String msg, View view) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .setPositiveButton("Pair", (dialog, which) -> {
                    deleteAllTMs();
                    if (view == cvPairRandom)
                        pair(PAIR_RANDOM, 0);
                    else if (view == cvPairSwiss)
                        pair(PAIR_SWISS, 0);
                    else if (view == cvPairRank)
                        pair(PAIR_RANK, 0);
                })
                .create()
                .show();
    }

    /**
     * Deletes every match of this round, one multi-path update per match, then recomputes both
     * teams' totals for each.
     */
    private void deleteAllTMs() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Deleting All Matches");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Walks a copy of the list as it stands now; matchList itself is changed later by the
        // callbacks and by the live listener.
        for (TeamMatch teamMatch : new ArrayList<>(matchList)) {
            Map<String, Object> childUpdate = new HashMap<>();
            // A null value in updateChildren deletes that path: the match, its boards, and each
            // real team's score for this round.
            childUpdate.put("/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId(), null);
            childUpdate.put("/teamBoards/" + teamMatch.getId(), null);
            if (!teamMatch.getHtId().equals("bye"))
                childUpdate.put("/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round, null);
            if (!teamMatch.getVtId().equals("bye"))
                childUpdate.put("/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round, null);

            databaseReference.updateChildren(childUpdate).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Toast.makeText(getContext(), "Delete Team Match Failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With this round's scores gone, the totals are recomputed, so the running totals
                // of later rounds no longer include it.
                childUpdate.clear();
                sumTeamVP(teamMatch.getHtId(), childUpdate, childUpdate1 -> {
                    sumTeamVP(teamMatch.getVtId(), childUpdate1, childUpdate2 -> {
                        databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task1 -> {
                            if (task1.isSuccessful()) {
                                // The local list is trimmed as each deletion completes, before the
                                // live listener refreshes it.
                                matchList.remove(teamMatch);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                });
            });
        }

        progressDialog.dismiss();
    }

    /**
     * Starts one pairing attempt. iteration counts retries; generateTeamMatches calls back here
     * with a fresh shuffle while iteration is below 10, so at most 11 attempts run.
     */
    public void pair(int type, int iteration) {
        // Uses the existing dialog instance; onCreateView makes sure there is one.
        progressDialog.setMessage("Pairing Matches");
        progressDialog.setCancelable(false);
        progressDialog.show();

        List<Team> teams = new ArrayList<>(teamList);
        // This only removes bye because loadTeams always appends it last.
        teams.remove(teams.size() - 1); //Remove bye before pairing
        // Shuffling randomises random pairing, and on Swiss and rank retries it changes the order
        // of fully tied teams, so a later attempt can pair differently.
        Collections.shuffle(teams);

        List<String> teamIdList = new ArrayList<>();
        for (Team team : teams) {
            teamIdList.add(team.getId());
        }

        // Random pairing keeps the shuffled order. Swiss and rank first sort teams by standing in
        // loadTeamScore.
        if (type == PAIR_RANDOM)
            generateTeamMatches(teamIdList, PAIR_RANDOM, iteration);
        if (type == PAIR_SWISS)
            loadTeamScore(teamIdList, PAIR_SWISS, teams, iteration);
        if (type == PAIR_RANK)
            loadTeamScore(teamIdList, PAIR_RANK, teams, iteration);
    }

    /**
     * Reads all team scores of the tournament, sorts the teams by standing, and passes their ids
     * in that order to generateTeamMatches.
     */
    public void loadTeamScore(List<String> teamIdList, int type, List<Team> teams, int iteration) {
        databaseReference.child("teamScore").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Current round number without the prefix, e.g. 3 for Round 3. Inside this
                // callback it hides the field of the same name.
                String round = TeamMatchFragment.this.round.replace("Round ", "");

                // For each team, builds a map from round number to that round's score, with
                // running totals accumulated over roundList in order. A round with no score gets
                // an empty TeamScore carrying the totals so far.
                for (Team team : teams) {
                    Map<String, TeamScore> map = new HashMap<>();
                    team.setTeamScores(map);
                    int impWe = 0;
                    int impThey = 0;
                    double vp = 0;
                    for (String rnd : roundList) {
                        TeamScore score = dataSnapshot.child(team.getId()).child(rnd).getValue(TeamScore.class);
                        if (score != null) {
                            impWe += score.getImpWe();
                            impThey += score.getImpThey();
                            vp += score.getVp();
                        } else {
                            score = new TeamScore();
                        }
                        score.setTotalImpWe(impWe);
                        score.setTotalImpThey(impThey);
                        score.setTotalVp(vp);
                        rnd = rnd.replace("Round ", "");
                        team.getTeamScores().put(rnd, score);
                    }
                }

                // Insertion-style sort, highest first. Greater total VP moves a team forward;
                // equal VP compares IMPs won over IMPs lost.
                for (int i = 1; i < teams.size(); i++) {
                    for (int j = i; j > 0; j--) {
                        if (teams.get(j).getTeamScores() == null || teams.get(j - 1).getTeamScores() == null)
                            continue;

                        // Totals are read at the current round's key, so they include this round's
                        // score if one already exists.
                        TeamScore s1 = teams.get(j).getTeamScores().get(round);
                        TeamScore s2 = teams.get(j - 1).getTeamScores().get(round);
                        // A team whose map lacks this round, as when the round is not in
                        // roundList, stays where it is.
                        if (s1 == null || s2 == null)
                            continue;
                        double vp1 = s1.getTotalVp();
                        double vp2 = s2.getTotalVp();

                        if (vp1 > vp2) {
                            //If vp t1 higher then switch
                            Team t = teams.get(j);
                            teams.set(j, teams.get(j - 1));
                            teams.set(j - 1, t);
                        } else if (vp1 == vp2) {
                            // With zero IMPs lost the ratio is infinite, or NaN for 0 over 0. A
                            // NaN never compares greater, so such a pair is not swapped.
                            double ratio1 = (s1.getTotalImpWe() * 1.0) / s1.getTotalImpThey();
                            double ratio2 = (s2.getTotalImpWe() * 1.0) / s2.getTotalImpThey();
                            if (ratio1 > ratio2) {
                                //If ratio imp t1 higher then switch
                                Team t = teams.get(j);
                                teams.set(j, teams.get(j - 1));
                                teams.set(j - 1, t);
                            }
                        }
                    }
                }

                // Reuses the caller's list, now in standing order.
                teamIdList.clear();
                for (int i = 0; i < teams.size(); i++) {
                    String teamId = teams.get(i).getId();
                    teamIdList.add(teamId);
                }
                generateTeamMatches(teamIdList, type, iteration);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read ends the attempt without a retry.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Pairing Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds this round's pairing with SwissPairing from the ordered ids, then writes each match,
     * its score links and any bye VP, and recomputes both teams' totals.
     */
    public void generateTeamMatches(List<String> teamIdList, int type, int iteration) {
        databaseReference.child("tournamentTMs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Current round number, e.g. 4 for Round 4, used to keep only earlier rounds in
                // the history.
                int currentRound = Integer.parseInt(TeamMatchFragment.this.round.replace("Round ", ""));
                List<SwissRound> swissRounds = new ArrayList<>();

                // Only Swiss pairing reads the history of earlier rounds; random and rank pass an
                // empty one.
                if (type == PAIR_SWISS) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (!snapshot.getKey().contains("Round "))
                            continue;

                        int currRound = Integer.parseInt(snapshot.getKey().replace("Round ", ""));
                        // Skips this round and later ones, so only earlier results shape the Swiss
                        // history.
                        if (currRound >= currentRound)
                            continue;

                        SwissRound swissRound = new SwissRound(currRound);
                        for (DataSnapshot match : snapshot.getChildren()) {
                            String teamId1 = match.child("htId").getValue().toString();
                            String teamId2 = match.child("vtId").getValue().toString();
                            // bye is written into the history as a numeric id one past the team
                            // count, e.g. 8 for 7 teams, the same id mapped back below.
                            if (teamId1.equals("bye"))
                                swissRound.addMatch(String.valueOf(teamIdList.size() + 1), teamId2);
                            else if (teamId2.equals("bye"))
                                swissRound.addMatch(teamId1, String.valueOf(teamIdList.size() + 1));
                            else
                                swissRound.addMatch(teamId1, teamId2);
                        }
                        swissRounds.add(swissRound);
                    }
                }

                SwissPairing pairing = new SwissPairing(teamIdList, swissRounds);
                SwissRound swissRound;
                if (type == PAIR_SWISS) {
                    // Random and rank both use pairByOrdered; they differ only in the order of
                    // teamIdList.
                    swissRound = pairing.pair();
                } else {
                    swissRound = pairing.pairByOrdered();
                }

                // A null round means no pairing was produced. It retries with a new shuffle until
                // iteration 10, then reports failure.
                if (swissRound == null) {
                    if (iteration < 10) {
                        pair(type, iteration + 1);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Pairing Failed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Real matches take tables 1, 2, 3 in list order. A bye match takes the last
                    // table number, the match count, e.g. table 4 of 4.
                    int table = 1;
                    for (SwissMatch match : swissRound.getMatchList()) {
                        String idTeamMatch = databaseReference.child("tournamentTMs").child(tourId).child(TeamMatchFragment.this.round).push().getKey();
                        String bye = String.valueOf(teamIdList.size() + 1);
                        String teamId1 = match.getTeam1();
                        String teamId2 = match.getTeam2();
                        // Normalises so the real team is home and bye is visiting.
                        if (teamId1.equals(bye)) {
                            teamId1 = teamId2;
                            teamId2 = "bye";
                        }
                        if (teamId2.equals(bye))
                            teamId2 = "bye";

                        Map<String, Object> map = new HashMap<>();
                        map.put("table", teamId2.equals("bye") ? swissRound.getMatchList().size() : table++);
                        map.put("htId", teamId1);
                        map.put("vtId", teamId2);
                        // Each of these writes is a separate call, not part of one multi-path
                        // update.
                        databaseReference.child("tournamentTMs").child(tourId).child(TeamMatchFragment.this.round).child(idTeamMatch).updateChildren(map);

                        map = new HashMap<>();
                        map.put("idTeamMatch", idTeamMatch);
                        map.put("vp", 12.0);
                        // The team with the bye gets 12.0 VP in the match and in its round score.
                        // Two real teams only get their link to the match.
                        if (teamId2.equals("bye")) {
                            databaseReference.child("tournamentTMs").child(tourId).child(TeamMatchFragment.this.round).child(idTeamMatch).child("htVP").setValue(12.0);
                            databaseReference.child("teamScore").child(tourId).child(teamId1).child(TeamMatchFragment.this.round).updateChildren(map);
                        } else {
                            databaseReference.child("teamScore").child(tourId).child(teamId1).child(TeamMatchFragment.this.round).child("idTeamMatch").setValue(idTeamMatch);
                            databaseReference.child("teamScore").child(tourId).child(teamId2).child(TeamMatchFragment.this.round).child("idTeamMatch").setValue(idTeamMatch);
                        }

                        String fnTeamId2 = teamId2;
                        Map<String, Object> childUpdate = new HashMap<>();
                        // Recomputes both teams' running totals; sumTeamVP skips bye.
                        sumTeamVP(teamId1, childUpdate, childUpdate1 -> {
                            sumTeamVP(fnTeamId2, childUpdate1, childUpdate2 -> {
                                databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            });
                        });
                    }

                    // Stamps the tournament's last update once per produced pairing.
                    lastUpdate();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens the system document picker for one HTML file. pickType comes back as requestCode in
     * onActivityResult.
     */
    private void chooseFile(int pickType) {
        String[] mimeTypes = {"text/html"};
        Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes[0])
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        Intent intent = Intent.createChooser(chooseFile, "Choose a file");
        startActivityForResult(intent, pickType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick does nothing.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case PICK_FILE_JS_HTML:
                uriFile = data.getData();
                // No matches yet means the file is read as a lineup that creates them. Otherwise
                // it is read as scores for the existing matches.
                if (matchList.isEmpty()) {
                    readHtmlLineup();
                } else {
                    readHtmlScore();
                }
                break;
            case PICK_FILE_JS_KO:
                uriFile = data.getData();
                readHtmlScoreKO();
                break;
        }
    }

    /**
     * Reads a lineup file and creates one match per table, finding each team by fuzzy name match.
     */
    private void readHtmlLineup() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Reading Team Matches");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            try {
                // readLine drops line breaks, so the file becomes one string with lines joined
                // directly.
                InputStream inputStream = getContext().getContentResolver().openInputStream(uriFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                reader.close();

                // Upper-casing lets the markers match whatever case the file uses. Team names
                // become upper case too, which does not hurt matching because editDistance
                // lowercases both sides.
                String html = builder.toString().toUpperCase();
                if (!html.contains("LINEUP")) {
                    progressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "Invalid file, please upload LineUp file!", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Three known row markers are tried in turn; a split with a single piece means
                // that marker was not found.
                String[] lineup = html.split("<TR BGCOLOR=\"#EFEFEF\"><TD ALIGN=CENTER>");
                if (lineup.length == 1)
                    lineup = html.split("<TR BGCOLOR=\"#FFFFFF\"><TD ALIGN=CENTER>");
                if (lineup.length == 1)
                    lineup = html.split("<TR BGCOLOR=#EFEFEF>    <TD ALIGN=CENTER>");
                // Rows come in pairs: the first holds the table number and the home team, the next
                // holds the visiting team.
                for (int i = 1; i < lineup.length; i += 2) {
                    int table = Integer.parseInt(lineup[i].split("</TD>")[0]);
                    String htName, vtName;
                    // Some files have four spaces between cells; the catch retries with that
                    // marker.
                    try {
                        htName = lineup[i].split("</TD><TD ALIGN=LEFT>")[1].split("</TD>")[0];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        htName = lineup[i].split("</TD>    <TD ALIGN=LEFT>")[1].split("</TD>")[0];
                    }
                    try {
                        vtName = lineup[i + 1].split("</TD><TD ALIGN=LEFT>")[1].split("</TD>")[0];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        vtName = lineup[i + 1].split("</TD>    <TD ALIGN=LEFT>")[1].split("</TD>")[0];
                    }

                    String htId = null;
                    String vtId = null;
                    double htSim = 0;
                    double vtSim = 0;
                    // Each team counts toward the name it resembles more and replaces the current
                    // pick only on a higher score; ties go to the visiting side. E.g. a team
                    // scoring 0.9 against the home name and 0.4 against the visiting one can only
                    // become htId.
                    for (Team team : teamList) {
                        // The same name on both sides marks a bye row, and both ids become bye.
                        if (htName.equals(vtName)) {
                            htId = "bye";
                            vtId = "bye";
                            break;
                        }

                        double curHtSim = similarity(htName, team.getTeamName());
                        double curVtSim = similarity(vtName, team.getTeamName());
                        if (curHtSim > curVtSim) {
                            if (curHtSim > htSim) {
                                htId = team.getId();
                                htSim = curHtSim;
                            }
                        } else {
                            if (curVtSim > vtSim) {
                                vtId = team.getId();
                                vtSim = curVtSim;
                            }
                        }
                    }

                    // A side that found no team scoring above 0 skips the row.
                    if (htId == null || vtId == null)
                        continue;

                    Map<String, Object> childUpdate = new HashMap<>();
                    String idTeamMatch = databaseReference.child("tournamentTMs").child(tourId).child(round).push().getKey();
                    String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
                    childUpdate.put(key + "/table", table);
                    childUpdate.put(key + "/htId", htId);
                    childUpdate.put(key + "/vtId", vtId);
                    // Same bye handling as the manual add. A row with both ids set to bye matches
                    // none of these branches, so only the match node is written.
                    if (!htId.equals("bye") && vtId.equals("bye")) {
                        childUpdate.put(key + "/htVP", 12.0);
                        childUpdate.put("/teamScore/" + tourId + "/" + htId + "/" + round + "/idTeamMatch", idTeamMatch);
                        childUpdate.put("/teamScore/" + tourId + "/" + htId + "/" + round + "/vp", 12.0);
                    }
                    if (!vtId.equals("bye") && htId.equals("bye")) {
                        childUpdate.put(key + "/vtVP", 12.0);
                        childUpdate.put("/teamScore/" + tourId + "/" + vtId + "/" + round + "/idTeamMatch", idTeamMatch);
                        childUpdate.put("/teamScore/" + tourId + "/" + vtId + "/" + round + "/vp", 12.0);
                    }
                    if (!htId.equals("bye") && !vtId.equals("bye")) {
                        childUpdate.put("/teamScore/" + tourId + "/" + htId + "/" + round + "/idTeamMatch", idTeamMatch);
                        childUpdate.put("/teamScore/" + tourId + "/" + vtId + "/" + round + "/idTeamMatch", idTeamMatch);
                    }

                    String fnHtId = htId;
                    String fnVtId = vtId;
                    databaseReference.updateChildren(childUpdate).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            progressDialog.dismiss();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(getContext(), "Adding team matches failed, check your file", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }

                        childUpdate.clear();
                        sumTeamVP(fnHtId, childUpdate, childUpdate1 -> {
                            sumTeamVP(fnVtId, childUpdate1, childUpdate2 -> {
                                databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task1 -> {
                                    if (!task1.isSuccessful()) {
                                        progressDialog.dismiss();
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                });
                            });
                        });
                    });
                }

                // Stamps the last update once every row has been handed to the database.
                lastUpdate();
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Reads a score file for the round's existing matches and accepts a match scores layout and a
     * table scores layout. Matches are found by table number in a copy of matchList taken before
     * the thread starts.
     */
    private void readHtmlScore() {
        List<TeamMatch> matches = new ArrayList<>(matchList);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Reading Table Scores");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            try {
                InputStream inputStream = getContext().getContentResolver().openInputStream(uriFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                reader.close();

                // Upper-cases the text and strips line breaks and runs of four spaces, so the same
                // markers match across differently formatted files.
                String html = builder.toString().toUpperCase().replace("\n", "").replace("\r", "").replace("    ", "");
                if (!html.contains("TABLE SCORES")) {
                    // Match scores layout: tables are numbered by position, and VP are calculated
                    // here from the IMP totals.
                    if (html.contains("MATCH SCORES")) {
                        String[] score = html.split("<TABLE STYLE=\"FONT-SIZE: 11PT; FONT-FAMILY: ARIAL\">  <TBODY>  <TR BGCOLOR=#FFB0B0><TD ALIGN=CENTER>");
                        // Split pieces after index 0 come in pairs per match, so 4 matches need 9
                        // pieces. Any other count stops with a message.
                        if (((score.length - 1) / 2) != matchList.size()) {
                            progressDialog.dismiss();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(getContext(), "Your file team matches didn't match with this team matches", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }

                        for (int i = 1; i < score.length; i += 2) {
                            // Pieces are visited at odd indices, so i = 1 is table 1 and i = 3 is
                            // table 2.
                            int table = (i + 1) / 2;
                            String idTeamMatch = null;
                            String htId = null;
                            String vtId = null;
                            for (TeamMatch match : matches) {
                                if (table == match.getTable()) {
                                    idTeamMatch = match.getId();
                                    htId = match.getHtId();
                                    vtId = match.getVtId();
                                    break;
                                }
                            }
                            // A table with no existing match is skipped.
                            if (idTeamMatch == null || htId == null || vtId == null)
                                continue;

                            Map<String, Object> childUpdate = new HashMap<>();
                            String[] teamBoards = score[i].split("<TR BGCOLOR=#EFEFEF><TD ALIGN=CENTER>");
                            int imp1 = 0, imp2 = 0;
                            for (int j = 1; j < teamBoards.length; j++) {
                                // Cells by position: board, first contract, second contract, first
                                // score, second score, and the signed IMP value in cell 6.
                                String[] m = teamBoards[j].split("</TD><TD ALIGN=CENTER>");
                                Map<String, String> map = new HashMap<>();
                                map.put("board", m[0]);
                                map.put("contract1", m[1]);
                                map.put("score1", m[3]);
                                map.put("contract2", m[2]);
                                map.put("score2", m[4]);
                                // A negative IMP value belongs to the visiting team
                                String imp = m[6].split("</TD></TR>")[0];
                                // E.g. -5 gives home - and visiting 5, 3 gives home 3 and visiting
                                // -, and 0 gives - to both. A - counts as 0 in the sums.
                                String impHt = "-";
                                if (!imp.contains("-") && !imp.equals("0"))
                                    impHt = imp;
                                String impVt = "-";
                                if (imp.contains("-") && !imp.equals("0"))
                                    impVt = imp.replace("-", "");
                                map.put("htIMP", impHt);
                                map.put("vtIMP", impVt);
                                imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                                imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                                childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                            }

                            // Same VP rule as parseLinkData, with the board count taken from the
                            // rows found.
                            int delta = imp1 - imp2;
                            double vp1, vp2;
                            if (delta > 0) {
                                vp1 = calculateVP(teamBoards.length - 1, delta);
                                vp2 = new BigDecimal(20.0 - vp1).setScale(2, RoundingMode.HALF_UP).doubleValue();
                            } else {
                                vp2 = calculateVP(teamBoards.length - 1, delta * -1);
                                vp1 = new BigDecimal(20.0 - vp2).setScale(2, RoundingMode.HALF_UP).doubleValue();
                            }

                            String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
                            childUpdate.put(key + "/htIMP", imp1);
                            childUpdate.put(key + "/htVP", vp1);
                            childUpdate.put(key + "/vtIMP", imp2);
                            childUpdate.put(key + "/vtVP", vp2);
                            key = "/teamScore/" + tourId + "/" + htId + "/" + round;
                            childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                            childUpdate.put(key + "/vp", vp1);
                            childUpdate.put(key + "/impWe", imp1);
                            childUpdate.put(key + "/impThey", imp2);
                            key = "/teamScore/" + tourId + "/" + vtId + "/" + round;
                            childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                            childUpdate.put(key + "/vp", vp2);
                            childUpdate.put(key + "/impWe", imp2);
                            childUpdate.put(key + "/impThey", imp1);

                            long finalTable = table;
                            String fnHtId = htId;
                            String fnVtId = vtId;
                            // The match's old boards are removed before the new set is written, so
                            // a board absent from this file does not survive from an earlier
                            // upload. Inside this lambda, this is the fragment.
                            databaseReference.child("teamBoards").child(idTeamMatch).removeValue()
                                    .addOnCompleteListener(new ReadHtmlScoreListener(this, childUpdate, finalTable, fnHtId, fnVtId));
                        }
                        // The match scores layout ends here. readHtmlScoreResult dismisses the
                        // dialog once the totals are saved.
                        return;
                    }
                    // Neither heading was found, so the file is rejected.
                    progressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "Invalid file, please upload Table Scores file!", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Table scores layout: the match header marker is tried with several quoting and
                // attribute orders until a split finds it.
                String[] tableScores = html.split("<TR BGCOLOR=\"#FFB0B0\"><TH ALIGN=LEFT COLSPAN=13>");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=\"#FFFFFF\"><TH ALIGN=LEFT COLSPAN=13>");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=#FFB0B0><TH COLSPAN=13 ALIGN=LEFT>");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=\"#FFB0B0\"><TH ALIGN=\"LEFT\" COLSPAN=\"13\">");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=\"#FFB0B0\"><TH ALIGN=\"LEFT\" COLSPAN=13>");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=\"#FFB0B0\"><TH ALIGN=LEFT COLSPAN=\"13\">");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=#FFB0B0><TH ALIGN=\"LEFT\" COLSPAN=\"13\">");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=#FFB0B0><TH ALIGN=\"LEFT\" COLSPAN=13>");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=#FFB0B0><TH ALIGN=LEFT COLSPAN=\"13\">");
                if (tableScores.length == 1)
                    tableScores = html.split("<TR BGCOLOR=#FFB0B0><TH ALIGN=LEFT COLSPAN=13>");
                // Same pairing count check as above: 2 pieces per match after index 0.
                if (((tableScores.length - 1) / 2) != matchList.size()) {
                    progressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "Your file team matches didn't match with this team matches", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                for (int i = 1; i < tableScores.length; i += 2) {
                    // Per-match try, so the first match that fails shows its exception and the
                    // loop stops.
                    try {
                        double htVP, vtVP;
                        try {
                            // VP are read from each header as the number after VPS, with a decimal
                            // comma turned into a point, e.g. 12,45 becomes 12.45.
                            htVP = Double.parseDouble(tableScores[i].split("</TH>")[0].split(" VPS")[1].trim().replace(",", "."));
                            vtVP = Double.parseDouble(tableScores[i + 1].split("</TH>")[0].split(" VPS")[1].trim().replace(",", "."));
                        } catch (NumberFormatException e) {
                            // The fallback reads the number from a fixed character offset in the
                            // header.
                            htVP = Double.parseDouble(tableScores[i].split("</TH>")[0].substring(109).trim().replace(",", "."));
                            vtVP = Double.parseDouble(tableScores[i + 1].split("</TH>")[0].substring(109).trim().replace(",", "."));
                        }
                        int nextIndex = i + 1;
                        long table;
                        try {
                            // The table number comes from the table header, trying several
                            // markers. If none is present, the position is used: i = 1 gives table
                            // 1 and i = 3 gives table 2.
                            table = Long.parseLong(tableScores[nextIndex].split("<TR BGCOLOR=\"#CFCFCF\"><TH ALIGN=CENTER>TABLE ")[1].split("</TH>")[0]);
                        } catch (ArrayIndexOutOfBoundsException e1) {
                            try {
                                table = Long.parseLong(tableScores[nextIndex].split("<TR BGCOLOR=#CFCFCF><TH ALIGN=CENTER>TABLE ")[1].split("</TH>")[0]);
                            } catch (ArrayIndexOutOfBoundsException e2) {
                                try {
                                    table = Long.parseLong(tableScores[nextIndex].split("<TR BGCOLOR=\"#FFFFFF\"><TH ALIGN=CENTER>TABLE ")[1].split("</TH>")[0]);
                                } catch (ArrayIndexOutOfBoundsException e3) {
                                    try {
                                        table = Long.parseLong(tableScores[nextIndex].split("<TR BGCOLOR=\"#CFCFCF\"><TH ALIGN=\"CENTER\">TABLE ")[1].split("</TH>")[0]);
                                    } catch (ArrayIndexOutOfBoundsException e4) {
                                        table = i / 2 + 1;
                                    }
                                }
                            }
                        } catch (NumberFormatException e2) {
                            table = Long.parseLong(tableScores[nextIndex].split("<TR BGCOLOR=\"#FFFFFF\"><TH ALIGN=CENTER>TABLE ")[1].split("</TH>")[0]);
                        }
                        String idTeamMatch = null;
                        String htId = null;
                        String vtId = null;
                        for (TeamMatch match : matches) {
                            if (table == match.getTable()) {
                                idTeamMatch = match.getId();
                                htId = match.getHtId();
                                vtId = match.getVtId();
                                break;
                            }
                        }
                        if (idTeamMatch == null || htId == null || vtId == null)
                            continue;

                        Map<String, Object> childUpdate = new HashMap<>();
                        // Board rows, again trying several markers until one splits.
                        String[] teamBoards = tableScores[nextIndex].split("<TR BGCOLOR=\"#EFEFEF\"><TD ALIGN=CENTER>&NBSP;</TD><TD ALIGN=CENTER>");
                        if (teamBoards.length == 1)
                            teamBoards = tableScores[nextIndex].split("<TR BGCOLOR=\"#FFFFFF\"><TD ALIGN=CENTER>&NBSP;</TD><TD ALIGN=CENTER>");
                        if (teamBoards.length == 1)
                            teamBoards = tableScores[nextIndex].split("<TR BGCOLOR=#EFEFEF><TD ALIGN=CENTER>&NBSP;</TD><TD ALIGN=CENTER>");
                        if (teamBoards.length == 1)
                            teamBoards = tableScores[nextIndex].split("<TR BGCOLOR=#EFEFEF><TD ALIGN=CENTER>");
                        if (teamBoards.length == 1)
                            teamBoards = tableScores[nextIndex].split("<TR BGCOLOR=\"#EFEFEF\"><TD ALIGN=\"CENTER\">&NBSP;</TD><TD ALIGN=\"CENTER\">");
                        int imp1 = 0, imp2 = 0;
                        for (int j = 1; j < teamBoards.length; j++) {
                            String[] m = teamBoards[j].split("</TD><TD ALIGN=CENTER>");
                            if (m.length == 1)
                                m = teamBoards[j].split("</TD><TD ALIGN=\"CENTER\">");
                            Map<String, String> map = new HashMap<>();
                            // Rows with 13 or more cells carry both tables' contract, score and
                            // IMP cells. Rows with 9 to 12 cells have joined cells or one table's
                            // result empty or passed out. Rows with fewer cells are ignored.
                            if (m.length >= 13) {
                                map.put("board", m[0]);
                                map.put("contract1", m[1] + " " + m[2]);
                                // Only one of the two score cells is filled. An empty first cell
                                // means the value sits in the next one and is stored negated, e.g.
                                // empty then 420 gives -420; score2 is negated when its first cell
                                // is filled.
                                map.put("score1", m[4].equals("&NBSP;") ? "-" + m[5] : m[4]);
                                map.put("contract2", m[6] + " " + m[7]);
                                map.put("score2", m[9].equals("&NBSP;") ? m[10] : "-" + m[9]);

                                // A cell containing - or equal to 0 means no IMPs for that side
                                // and is stored as -.
                                String impHt = m[11];
                                if (impHt.contains("-") || impHt.equals("0"))
                                    impHt = "-";
                                String impVt = m[12].split("</TD></TR>")[0];
                                if (m[12].contains("-") || impVt.equals("0"))
                                    impVt = "-";
                                map.put("htIMP", impHt);
                                map.put("vtIMP", impVt);
                                imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                                imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                                childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                            } else if (m.length >= 9) {
                                // Here the score cells are joined inside one cell and are split
                                // again on the inner cell boundary.
                                if (m[3].contains("</TD><TD>")) {
                                    map.put("board", m[0]);
                                    map.put("contract1", m[1] + " " + m[2]);
                                    map.put("score1", m[3].split("</TD><TD>")[1].equals("&NBSP;") ? "-" + m[3].split("</TD><TD>")[2] : m[3].split("</TD><TD>")[1]);
                                    map.put("contract2", m[4] + " " + m[5]);
                                    map.put("score2", m[6].split("</TD><TD>")[1].equals("&NBSP;") ? m[6].split("</TD><TD>")[2] : "-" + m[6].split("</TD><TD>")[1]);

                                    String impHt = m[7];
                                    if (impHt.contains("-") || impHt.equals("0"))
                                        impHt = "-";
                                    String impVt = m[8].split("</TD></TR>")[0];
                                    if (m[8].contains("-") || impVt.equals("0"))
                                        impVt = "-";
                                    map.put("htIMP", impHt);
                                    map.put("vtIMP", impVt);
                                    imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                                    imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                                    childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                                } else {
                                    // Only the second table has a result, so no IMPs are recorded
                                    // for this board.
                                    if (m[2].equals("&NBSP;") && !m[5].equals("&NBSP;")) {
                                        map.put("board", m[0]);
                                        if (!m[5].equals("PASS")) {
                                            map.put("contract2", m[4] + " " + m[5]);
                                            map.put("score2", m[7].equals("&NBSP;") ? m[8].split("</TD></TR>")[0] : "-" + m[7]);
                                        } else {
                                            map.put("contract2", "Pass");
                                            map.put("score2", "0");
                                        }
                                        map.put("htIMP", "-");
                                        map.put("vtIMP", "-");
                                        childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                                    } else if (!m[2].equals("&NBSP;") && m[7].equals("&NBSP;")) {
                                        map.put("board", m[0]);
                                        if (!m[2].equals("PASS")) {
                                            map.put("contract1", m[1] + " " + m[2]);
                                            map.put("score1", m[4].equals("&NBSP;") ? "-" + m[5] : m[4]);
                                        } else {
                                            map.put("contract1", "Pass");
                                            map.put("score1", "0");
                                        }
                                        map.put("htIMP", "-");
                                        map.put("vtIMP", "-");
                                        childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                                    } else if (!m[2].equals("&NBSP;") && m[7].equals("PASS")) {
                                        map.put("board", m[0]);
                                        map.put("contract1", m[1] + " " + m[2]);
                                        map.put("score1", m[4].equals("&NBSP;") ? "-" + m[5] : m[4]);
                                        map.put("contract2", "Pass");
                                        map.put("score2", "0");
                                        String impHt = m[9];
                                        if (impHt.contains("-") || impHt.equals("0"))
                                            impHt = "-";
                                        String impVt = m[10].split("</TD></TR>")[0];
                                        if (m[10].contains("-") || impVt.equals("0"))
                                            impVt = "-";
                                        map.put("htIMP", impHt);
                                        map.put("vtIMP", impVt);
                                        imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                                        imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                                        childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                                    } else if (m[2].equals("PASS") && !m[5].equals("&NBSP;")) {
                                        map.put("board", m[0]);
                                        map.put("contract1", "Pass");
                                        map.put("score1", "0");
                                        map.put("contract2", m[4] + " " + m[5]);
                                        map.put("score2", m[7].equals("&NBSP;") ? m[8] : "-" + m[7]);
                                        String impHt = m[9];
                                        if (impHt.contains("-") || impHt.equals("0"))
                                            impHt = "-";
                                        String impVt = m[10].split("</TD></TR>")[0];
                                        if (m[10].contains("-") || impVt.equals("0"))
                                            impVt = "-";
                                        map.put("htIMP", impHt);
                                        map.put("vtIMP", impVt);
                                        imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                                        imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                                        childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                                    }
                                }
                            }
                        }

                        // Unlike the match scores layout, VP here come straight from the file's
                        // headers.
                        String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
                        childUpdate.put(key + "/htIMP", imp1);
                        childUpdate.put(key + "/htVP", htVP);
                        childUpdate.put(key + "/vtIMP", imp2);
                        childUpdate.put(key + "/vtVP", vtVP);
                        key = "/teamScore/" + tourId + "/" + htId + "/" + round;
                        childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                        childUpdate.put(key + "/vp", htVP);
                        childUpdate.put(key + "/impWe", imp1);
                        childUpdate.put(key + "/impThey", imp2);
                        key = "/teamScore/" + tourId + "/" + vtId + "/" + round;
                        childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                        childUpdate.put(key + "/vp", vtVP);
                        childUpdate.put(key + "/impWe", imp2);
                        childUpdate.put(key + "/impThey", imp1);

                        long finalTable = table;
                        String fnHtId = htId;
                        String fnVtId = vtId;
                        databaseReference.child("teamBoards").child(idTeamMatch).removeValue()
                                .addOnCompleteListener(new ReadHtmlScoreListener(this, childUpdate, finalTable, fnHtId, fnVtId));
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            new AlertDialog.Builder(getContext())
                                    .setMessage(e.toString())
                                    .setPositiveButton("OK", null)
                                    .show();
                        });
                        break;
                    }
                }
                // Closes the dialog when the loop finishes handing matches off; the chained
                // callbacks dismiss it again later.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() -> {
                    new AlertDialog.Builder(getContext())
                            .setMessage(e.toString())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        }).start();
    }

    /**
     * Runs when a match's old boards have been removed: writes the match read from the file, then
     * sums both teams' VP again. Passed on by ReadHtmlScoreListener.
     */
    public void readHtmlScoreResult(Map<String, Object> childUpdate, long finalTable, String fnHtId, String fnVtId, Task task) {
        // Same save-then-recompute chain as the other paths. On failure, the table number tells
        // which match was not saved.
        databaseReference.updateChildren(childUpdate).addOnCompleteListener(task1 -> {
            if (!task1.isSuccessful()) {
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getContext(), "Updating team matches for table " + finalTable + " failed", Toast.LENGTH_LONG).show();
                });
                return;
            }

            // The map is reused to collect both teams' totals for one final update.
            childUpdate.clear();
            sumTeamVP(fnHtId, childUpdate, childUpdate1 -> {
                sumTeamVP(fnVtId, childUpdate1, childUpdate2 -> {
                    databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task2 -> {
                        // The dialog closes once the totals update finishes, whether or not it
                        // succeeded.
                        progressDialog.dismiss();
                        if (!task2.isSuccessful()) {
                            Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            });
        });
    }

    /**
     * Reads knockout table scores. Unlike readHtmlScore, the text keeps its case, so "&nbsp;" and
     * every marker must match exactly. Each round score is stored with vp 0.0. After each match is
     * written, loadRounds recalculates the carried-over IMPs of every match.
     */
    private void readHtmlScoreKO() {
        List<TeamMatch> matches = new ArrayList<>(matchList);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Reading Table Scores");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            try {
                InputStream inputStream = getContext().getContentResolver().openInputStream(uriFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                reader.close();

                String html = builder.toString();
                if (!html.contains("Table Scores")) {
                    progressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "Invalid file, please upload Table Scores file!", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Only one header marker is accepted in this layout.
                String[] tableScores = html.split("<TR BGCOLOR=\"#FFB0B0\"><TH ALIGN=LEFT COLSPAN=13>");
                if (((tableScores.length - 1) / 2) != matchList.size()) {
                    progressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "Your file team matches didn't match with this team matches", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                String log = "";
                for (int i = 1; i < tableScores.length; i += 2) {
                    // A header that fails to parse throws and ends the whole read in the catch
                    // below.
                    double htVP = Double.parseDouble(tableScores[i].split("</TH>")[0].substring(101).trim().replace(",", "."));
                    double vtVP = Double.parseDouble(tableScores[i + 1].split("</TH>")[0].substring(101).trim().replace(",", "."));
                    long table = Long.parseLong(tableScores[i + 1].split("<TR BGCOLOR=\"#CFCFCF\"><TH ALIGN=CENTER>TABLE ")[1].split("</TH>")[0]);
                    log += table + " : " + htVP + " - " + vtVP + "\n";
                    String idTeamMatch = null;
                    String htId = null;
                    String vtId = null;
                    for (TeamMatch match : matches) {
                        if (table == match.getTable()) {
                            idTeamMatch = match.getId();
                            htId = match.getHtId();
                            vtId = match.getVtId();
                            break;
                        }
                    }
                    if (idTeamMatch == null || htId == null || vtId == null)
                        continue;

                    Map<String, Object> childUpdate = new HashMap<>();
                    String[] teamBoards = tableScores[i + 1].split("<TR BGCOLOR=\"#EFEFEF\"><TD ALIGN=CENTER>&nbsp;</TD><TD ALIGN=CENTER>");
                    int imp1 = 0, imp2 = 0;
                    for (int j = 1; j < teamBoards.length; j++) {
                        String[] m = teamBoards[j].split("</TD><TD ALIGN=CENTER>");
                        // Rows with fewer than 13 cells are skipped.
                        if (m.length < 13) continue;
                        Map<String, String> map = new HashMap<>();
                        map.put("board", m[0]);
                        map.put("contract1", m[1] + " " + m[2]);
                        map.put("score1", m[4].equals("&nbsp;") ? "-" + m[5] : m[4]);
                        map.put("contract2", m[6] + " " + m[7]);
                        map.put("score2", m[9].equals("&nbsp;") ? m[10] : "-" + m[9]);
                        String impHt = m[11];
                        if (impHt.contains("-") || impHt.equals("0"))
                            impHt = "-";
                        String impVt = m[12].split("</TD></TR>")[0];
                        if (m[12].contains("-") || impVt.equals("0"))
                            impVt = "-";
                        map.put("htIMP", impHt);
                        map.put("vtIMP", impVt);
                        imp1 += impHt.equals("-") ? 0 : Integer.parseInt(impHt);
                        imp2 += impVt.equals("-") ? 0 : Integer.parseInt(impVt);
                        childUpdate.put("/teamBoards/" + idTeamMatch + "/" + m[0], map);
                    }

                    // Only the IMPs are written to the match; sumMatchIMP later sets its htVP and
                    // vtVP to the carried IMPs.
                    String key = "/tournamentTMs/" + tourId + "/" + round + "/" + idTeamMatch;
                    childUpdate.put(key + "/htIMP", imp1);
                    childUpdate.put(key + "/vtIMP", imp2);
                    key = "/teamScore/" + tourId + "/" + htId + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                    childUpdate.put(key + "/vp", 0.0);
                    childUpdate.put(key + "/impWe", imp1);
                    childUpdate.put(key + "/impThey", imp2);
                    key = "/teamScore/" + tourId + "/" + vtId + "/" + round;
                    childUpdate.put(key + "/idTeamMatch", idTeamMatch);
                    childUpdate.put(key + "/vp", 0.0);
                    childUpdate.put(key + "/impWe", imp2);
                    childUpdate.put(key + "/impThey", imp1);

                    long finalTable = table;
                    String fnHtId = htId;
                    String fnVtId = vtId;
                    databaseReference.updateChildren(childUpdate).addOnCompleteListener(task1 -> {
                        if (!task1.isSuccessful()) {
                            progressDialog.dismiss();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(getContext(), "Updating team matches for table " + finalTable + " failed", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }

                        childUpdate.clear();
                        // loadRounds runs once per saved match, each time recomputing every
                        // round's carried IMPs.
                        loadRounds();
                        sumTeamVP(fnHtId, childUpdate, childUpdate1 -> {
                            sumTeamVP(fnVtId, childUpdate1, childUpdate2 -> {
                                databaseReference.updateChildren(childUpdate2).addOnCompleteListener(task2 -> {
                                    if (!task2.isSuccessful()) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getContext(), "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            });
                        });
                    });
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() -> {
                    new AlertDialog.Builder(getContext())
                            .setMessage(e.toString())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        }).start();
    }

    /**
     * Reads the tournament's maxRound; when it is absent, nothing is summed.
     */
    public void loadRounds() {
        databaseReference.child("tournaments").child(tourId).child("maxRound").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null)
                    return;
                int maxRound = Integer.parseInt(dataSnapshot.getValue().toString());
                sumMatchIMP(maxRound);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * For each match from round 2 on, adds up the IMPs the same two teams scored against each
     * other in earlier rounds, in either home and visiting order, and stores them as that match's
     * htVP and vtVP.
     */
    private void sumMatchIMP(int maxRound) {
        databaseReference.child("tournamentTMs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Map<String, List<TeamMatch>> allMatch = new HashMap<>();
                // Rounds are processed in increasing order, so allMatch already holds every
                // earlier round when a match is handled.
                for (int i = 1; i <= maxRound; i++) {
                    List<TeamMatch> list = new ArrayList<>();
                    allMatch.put(String.valueOf(i), list);
                    for (DataSnapshot match : dataSnapshot.child("Round " + i).getChildren()) {
                        TeamMatch teamMatch = match.getValue(TeamMatch.class);
                        if (teamMatch == null)
                            continue;
                        teamMatch.setId(match.getKey());

                        list.add(teamMatch);

                        // Round 1 matches are only recorded; they have nothing to carry.
                        if (i == 1)
                            continue;

                        int htVP = 0;
                        int vtVP = 0;
                        for (int j = 1; j < i; j++) {
                            List<TeamMatch> ls = allMatch.get(String.valueOf(j));
                            if (ls == null)
                                continue;
                            for (TeamMatch m : ls) {
                                // Same orientation adds the IMPs directly; reversed orientation
                                // swaps them. E.g. round 1 A home 30 to B 20, then round 2 B home
                                // against A gives htVP 20 and vtVP 30.
                                if (m.getHtId().equals(teamMatch.getHtId()) && m.getVtId().equals(teamMatch.getVtId())) {
                                    // Only earlier htIMP and vtIMP are added, never earlier
                                    // carried values, so no round counts twice.
                                    htVP += m.getHtIMP();
                                    vtVP += m.getVtIMP();
                                }
                                if (m.getVtId().equals(teamMatch.getHtId()) && m.getHtId().equals(teamMatch.getVtId())) {
                                    htVP += m.getVtIMP();
                                    vtVP += m.getHtIMP();
                                }
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        String key = "/tournamentTMs/" + tourId + "/Round " + i + "/" + teamMatch.getId();
                        map.put(key + "/htVP", htVP);
                        map.put(key + "/vtVP", vtVP);

                        // Each match gets its own update and its own toast.
                        databaseReference.updateChildren(map).addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(getContext(), "Sum Match IMP Failed", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(getContext(), "Sum Match IMP Successful", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void toggleFabMode(View v) {
        // The fab's new rotation decides whether the cards below open or close.
        isRotate = rotateFab(v, !isRotate);
        if (isRotate) {
            showIn(cvUploadJsHtml);
            // Round 1 offers random pairing; later rounds offer Swiss and rank pairing instead.
            if (round.equals("Round 1"))
                showIn(cvPairRandom);
            else {
                showIn(cvPairSwiss);
                showIn(cvPairRank);
            }
            showIn(cvTM);
            // The overlay catches taps outside the cards to close the menu.
            backDrop.setVisibility(View.VISIBLE);
        } else {
            showOut(cvUploadJsHtml);
            if (round.equals("Round 1"))
                showOut(cvPairRandom);
            else {
                showOut(cvPairSwiss);
                showOut(cvPairRank);
            }
            showOut(cvTM);
            backDrop.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a card in the closed state without animation: gone, transparent and shifted down by its
     * height.
     */
    public static void initShowOut(final View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    /**
     * Rotates to 135 degrees when opening and back to 0 when closing, over 200 ms, and returns
     * rotate so the caller can store the state.
     */
    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).rotation(rotate ? 135f : 0f);
        return rotate;
    }

    /**
     * Slides up from its own height to its place while fading in, over 200 ms.
     */
    public static void showIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate().setDuration(200).translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).alpha(1f).start();
    }

    /**
     * Slides down and fades out, then sets GONE when the animation ends, so the hidden card cannot
     * take taps.
     */
    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate().setDuration(200).translationY(v.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }
        }).alpha(0f).start();
    }

    public void lastUpdate() {
        // Current device time as year, month, day, hours and minutes, formatted with the default
        // locale.
        String lastUpdate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(lastUpdate);
    }

    @Override
    public void onPause() {
        // Detaches both live listeners, so nothing changes the lists or views while paused;
        // onResume attaches them again through loadTeams.
        if (teamListener != null)
            databaseReference.child("teams").child(tourId).removeEventListener(teamListener);
        if (matchListener != null)
            databaseReference.child("tournamentTMs").child(tourId).child(round).removeEventListener(matchListener);
        super.onPause();
    }
}
