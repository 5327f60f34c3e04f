/*
 * Binds one round's team matches into a list and runs the player and admin actions on them against
 * the realtime database. Each row shows table, teams and either IMP/VP or a placeholder. A tap
 * opens the detail screen, the lineup and link buttons open dialogs, and an admin long-press opens
 * a menu of edit, score, swap, clear and delete actions. Writes are batched into multi-path maps
 * for updateChildren, and the score-changing actions then chain sumTeamVP for the affected teams
 * before a second batched write and a lastUpdate stamp. Lineup submission chains setPairId,
 * loadPairs and sometimes setNewPairNum before its single write, and result import runs loadHTML
 * on a worker thread before parseLinkData.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamMatchDetailActivity;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;
import com.cylatra.abdur.bridgepocket.object.TeamScore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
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
 * The match list passed in is kept by reference, not copied, so the rows removed by delete, clear
 * and delete-all also disappear from the caller's list.
 */
public class TeamMatchAdapter extends RecyclerView.Adapter<TeamMatchAdapter.ViewHolder> {
    private final Context context;
    private final List<TeamMatch> matchList;
    private final List<Team> teamList;
    /**
     * Round label such as "Round 3". It is used as is as a database key under tournamentTMs and
     * teamScore. With the "Round " prefix stripped, it is compared against currentRound.
     */
    private final String round;
    private final String tourId;
    private final DatabaseReference databaseReference;
    /**
     * Reassigned by each long-running action and dismissed from that action's completion callbacks
     * through this field, so it refers to the most recently shown progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as fields because parseLinkData finishes long after the click that opened these
     * dialogs. It, and changeTeam for the edit dialog, close them only once their database writes
     * succeed.
     */
    private AlertDialog dialogInputLink;
    private AlertDialog dialogEdit;
    /**
     * Bare round number taken from the launching intent. When it is null, no round counts as
     * current and the hide-score rules below never apply.
     */
    private final String currentRound;
    /**
     * Permission flags read once from the launching intent. They decide which buttons appear,
     * whether a row is tappable, and whether current-round scores and boards are revealed.
     */
    private boolean isAdmin;
    private boolean isShowCurrRoundImpVp;
    private boolean isShowCurrRoundBoards;
    private boolean isAllowPeakLineup;
    private boolean isAllowEditLineup;
    private boolean isAllowInputLinkBBO;

    /**
     * The context must be an Activity. Its intent supplies the tournament id, the current round
     * and the permission flags, and it is used again later to open the detail screen.
     */
    public TeamMatchAdapter(Context context, List<TeamMatch> matchList, List<Team> teamList, String round) {
        this.context = context;
        this.matchList = matchList;
        this.teamList = teamList;
        this.round = round;
        currentRound = ((Activity)context).getIntent().getStringExtra("CURRENT_ROUND");
        tourId = ((Activity)context).getIntent().getStringExtra("ID");
        isAdmin = ((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false);
        isShowCurrRoundImpVp = ((Activity)context).getIntent().getBooleanExtra("SHOW_CURR_ROUND_IMP_VP", true);
        isShowCurrRoundBoards = ((Activity)context).getIntent().getBooleanExtra("SHOW_CURR_ROUND_BOARDS", true);
        isAllowPeakLineup = ((Activity)context).getIntent().getBooleanExtra("ALLOW_PEAK_LINEUP", false);
        isAllowEditLineup = ((Activity)context).getIntent().getBooleanExtra("ALLOW_EDIT_LINEUP", false);
        isAllowInputLinkBBO = ((Activity)context).getIntent().getBooleanExtra("ALLOW_INPUT_LINK_BBO", false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Keeping the pair-number counter synced lets the transaction in setNewPairNum start from
        // local data that is likely current.
        databaseReference.child("pairNum").child(tourId).keepSynced(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_team_match_2, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TeamMatch teamMatch = matchList.get(position);
        holder.tvHt.setText(teamMatch.getHt());
        holder.tvVt.setText(teamMatch.getVt());
        holder.tvTable.setText("Table " + teamMatch.getTable() + " ");
        holder.tvDesc.setText("");
        // Scores show only when at least one VP is non-zero and the row is not hidden. A row is
        // hidden when it is the current round, current-round IMP/VP display is off and the viewer
        // is not an admin. Example: round "Round 3", currentRound "3", flag off, non-admin shows
        // "vs" with an empty description even after scoring.
        if (!(teamMatch.getHtVP() == 0 && teamMatch.getVtVP() == 0) && !(currentRound != null && round.replace("Round ", "").equals(currentRound) && !isShowCurrRoundImpVp && !isAdmin)) {
            String vs = teamMatch.getHtIMP() + " : " + teamMatch.getVtIMP();
            String desc = String.format(Locale.getDefault(), "%.2f : %.2f", teamMatch.getHtVP(), teamMatch.getVtVP());
            holder.tvVs.setText(vs);
            holder.tvDesc.setText(desc);
        } else {
            holder.tvVs.setText(R.string.vs);
            holder.tvDesc.setText("");
        }
        // Rows are recycled, so the click handlers left by an earlier binding are cleared before
        // this match's handlers are chosen.
        holder.itemView.setOnClickListener(null);
        holder.btnLink.setOnClickListener(null);
        holder.btnLineUp.setOnClickListener(null);
        // Bye matches skip this block, so they never get a tap handler, a lineup action or a link
        // action.
        if (!(teamMatch.getHtId().equals("bye") || teamMatch.getVtId().equals("bye"))) {
            boolean isDisplayEntryToYou;
            // The TEAM extra names the viewer's own team. When it is absent it is null, neither id
            // matches, and the viewer is treated as a non-participant.
            String teamId = ((Activity)context).getIntent().getStringExtra("TEAM");
            isDisplayEntryToYou = teamMatch.getHtId().equals(teamId) || teamMatch.getVtId().equals(teamId);
            boolean isContainsYou = isDisplayEntryToYou;
            // Entry controls are offered only to a participant, and only while the match is still
            // unscored with both VPs at zero.
            isDisplayEntryToYou = isDisplayEntryToYou && teamMatch.getHtVP() == 0 && teamMatch.getVtVP() == 0;
            if (isDisplayEntryToYou) {
                boolean isYouHome = teamMatch.getHtId().equals(teamId);
                // The lineup button stays visible for the viewer's side until that side's north
                // seat name is filled in, or always when lineup editing is allowed. The link
                // button depends only on its own flag.
                holder.btnLineUp.setVisibility(isAllowEditLineup || (isYouHome && teamMatch.getHtN() == null) || (!isYouHome && teamMatch.getVtN() == null) ? View.VISIBLE : View.GONE);
                holder.btnLink.setVisibility(isAllowInputLinkBBO ? View.VISIBLE : View.GONE);
                holder.btnLink.setOnClickListener(v -> showDialogInputLink(teamMatch));
                // The side is passed as a non-null Boolean, so the dialog shows the fixed team
                // name instead of the team picker that admins get.
                holder.btnLineUp.setOnClickListener(v -> showDialogInputLineUpSpinner(teamMatch, isYouHome));
            } else {
                holder.btnLineUp.setVisibility(View.GONE);
                holder.btnLink.setVisibility(View.GONE);
            }
            // The detail screen opens for admins, when peeking is allowed, once any VP is
            // recorded, for a participant whose own north seat is filled, or for an outsider once
            // both sides' north seats are filled. Example: an outsider viewing an unscored match
            // with only the home lineup set gets no tap handler.
            if (isAdmin || isAllowPeakLineup || teamMatch.getHtVP() != 0 || teamMatch.getVtVP() != 0 ||
                    (isContainsYou && teamMatch.getHtId().equals(teamId) && teamMatch.getHtN() != null) ||
                    (isContainsYou && !teamMatch.getHtId().equals(teamId) && teamMatch.getVtN() != null) ||
                    (!isContainsYou && teamMatch.getHtN() != null && teamMatch.getVtN() != null)) {
                holder.itemView.setOnClickListener(view -> {
                    // setClass is applied to the activity's own intent object. It keeps the extras
                    // that intent already carries, such as the tournament id, the flags and TEAM,
                    // and the match-specific extras are added on top of them.
                    Intent intent = ((Activity) context).getIntent().setClass(context, TeamMatchDetailActivity.class);
                    intent.putExtra("ID_MATCH", teamMatch.getId());
                    intent.putExtra("TEAM_MATCH", teamMatch);
                    // The detail screen gets the same hide rule as the row: IMP/VP and boards are
                    // hidden only in the current round, when the matching flag is off and the
                    // viewer is not an admin.
                    intent.putExtra("SHOW_IMP_VP", currentRound == null || !round.replace("Round ", "").equals(currentRound) || isShowCurrRoundImpVp || isAdmin);
                    intent.putExtra("SHOW_BOARDS", currentRound == null || !round.replace("Round ", "").equals(currentRound) || isShowCurrRoundBoards || isAdmin);
                    context.startActivity(intent);
                });
            }
        }
        // The long press is attached only for admins. Each menu entry hands the bound match to its
        // own dialog, except delete-all, which acts on the whole list.
        if (isAdmin) {
            holder.itemView.setOnLongClickListener(view -> {
                PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                popupMenu.inflate(R.menu.list_team_match);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.menuEditMatch:
                            showDialogEdit(teamMatch);
                            return true;
                        case R.id.menuInputBBO:
                            showDialogInputLink(teamMatch);
                            return true;
                        case R.id.menuAdjustScore:
                            showDialogAdjust(teamMatch);
                            return true;
                        case R.id.menuSwapResult:
                            showDialogSwap(teamMatch);
                            return true;
                        case R.id.menuInputLineup:
                            // A null side tells the lineup dialog to show a team picker, so the
                            // admin can enter either team's lineup.
                            showDialogInputLineUpSpinner(teamMatch, null);
                            return true;
                        case R.id.menuClearScore:
                            showDialogClear(teamMatch);
                            return true;
                        case R.id.menuDeleteMatch:
                            showDialogDelete(teamMatch);
                            return true;
                        case R.id.menuDeleteAll:
                            showDialogDeleteAll();
                            return true;
                        default:
                            return false;
                    }
                });
                popupMenu.show();
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return matchList.size();
    }

    /**
     * Collects a results link for the match, prefilled with any stored one. Save only starts the
     * import; parseLinkData closes this dialog after its database writes succeed.
     */
    private void showDialogInputLink(TeamMatch teamMatch) {
        dialogInputLink = new AlertDialog.Builder(context).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input_link_bbo, null);
        EditText editTextLink = dialogView.findViewById(R.id.etLink);
        Button btnSave = dialogView.findViewById(R.id.btnSubmit);
        editTextLink.setText(teamMatch.getLink());
        btnSave.setOnClickListener(view -> {
            String link = editTextLink.getText().toString().trim();
            // A blank entry does nothing and leaves the dialog open. Otherwise a non-cancelable
            // progress dialog covers the background fetch and parse.
            if (!link.equals("")) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Saving Match");
                progressDialog.setCancelable(false);
                progressDialog.show();
                loadHTML(link, teamMatch);
            }
        });
        dialogInputLink.setView(dialogView);
        dialogInputLink.show();
    }

    /**
     * Builds the lineup dialog in one of two modes. With isYouHome null, the admin picks the team
     * from a two-entry spinner with home first. Otherwise the team is fixed and only its name is
     * shown. In both modes setLineupSpinner fills the four seat pickers and wires the submit
     * button.
     */
    private void showDialogInputLineUpSpinner(TeamMatch teamMatch, Boolean isYouHome) {
        AlertDialog dialogInputLineup = new AlertDialog.Builder(context).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input_line_up_spinner, null);
        TextView tvTeamName = dialogView.findViewById(R.id.tvTeamName);
        TextView tvSelectTeam = dialogView.findViewById(R.id.tvSelectTeam);
        Spinner spinTeam = dialogView.findViewById(R.id.spinTeam);
        if (isYouHome == null) {
            tvTeamName.setVisibility(View.GONE);
            tvSelectTeam.setVisibility(View.VISIBLE);
            spinTeam.setVisibility(View.VISIBLE);
            List<String> spinList = new ArrayList<>();
            spinList.add(teamMatch.getHt());
            spinList.add(teamMatch.getVt());
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinTeam.setAdapter(arrayAdapter);
            spinTeam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 is the home team because the list was built home then visitor.
                    // The spinner also reports its initial selection, so the home seats are filled
                    // when the dialog first lays out. Each selection rebuilds the seat pickers and
                    // replaces the submit handler, so the last chosen team is the one submitted.
                    boolean isYouHome = (i == 0);
                    setLineupSpinner(teamMatch, isYouHome, dialogView, dialogInputLineup);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            tvTeamName.setVisibility(View.VISIBLE);
            tvSelectTeam.setVisibility(View.GONE);
            spinTeam.setVisibility(View.GONE);
            tvTeamName.setText(isYouHome ? teamMatch.getHt() : teamMatch.getVt());
            setLineupSpinner(teamMatch, isYouHome, dialogView, dialogInputLineup);
        }
        dialogInputLineup.setView(dialogView);
        dialogInputLineup.show();
    }

    /**
     * Fills four seat spinners with the chosen team's player names and attaches the submit
     * handler. Seat positions index directly into that team's player list, so the adapter list and
     * getPlayerList must share one order. If the team id is not found in teamList, the seat
     * pickers stay empty.
     */
    private void setLineupSpinner(TeamMatch teamMatch, boolean isYouHome, View dialogView, AlertDialog dialogInputLineup) {
        Spinner spinN = dialogView.findViewById(R.id.spinN);
        Spinner spinS = dialogView.findViewById(R.id.spinS);
        Spinner spinE = dialogView.findViewById(R.id.spinE);
        Spinner spinW = dialogView.findViewById(R.id.spinW);
        Button btnSubmit = dialogView.findViewById(R.id.btnSubmit);
        List<String> playerList = new ArrayList<>();
        Team team = null;
        for (Team team_ : teamList) {
            if (team_.getId().equals(isYouHome ? teamMatch.getHtId() : teamMatch.getVtId())) {
                team = team_;
                for (int i = 0; i < team_.getPlayerList().size(); i++) {
                    playerList.add(team_.getPlayerList().get(i).getName());
                }
                break;
            }
        }
        final Team selectedTeam = team;
        // One adapter backs all four seat spinners; each spinner keeps its own selection over the
        // shared list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, playerList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinN.setAdapter(arrayAdapter);
        spinS.setAdapter(arrayAdapter);
        spinE.setAdapter(arrayAdapter);
        spinW.setAdapter(arrayAdapter);
        // Stored seat ids are looked up in the team to preselect the pickers. A negative index
        // from indexOfPlayer is clamped to the first player, and a seat with no stored id keeps
        // the default first entry.
        if (team != null) {
            if ((isYouHome && teamMatch.getHtNId() != null) || (!isYouHome && teamMatch.getVtNId() != null))
                spinN.setSelection(Math.max(team.indexOfPlayer(isYouHome ? teamMatch.getHtNId() : teamMatch.getVtNId()), 0));
            if ((isYouHome && teamMatch.getHtSId() != null) || (!isYouHome && teamMatch.getVtSId() != null))
                spinS.setSelection(Math.max(team.indexOfPlayer(isYouHome ? teamMatch.getHtSId() : teamMatch.getVtSId()), 0));
            if ((isYouHome && teamMatch.getHtEId() != null) || (!isYouHome && teamMatch.getVtEId() != null))
                spinE.setSelection(Math.max(team.indexOfPlayer(isYouHome ? teamMatch.getHtEId() : teamMatch.getVtEId()), 0));
            if ((isYouHome && teamMatch.getHtWId() != null) || (!isYouHome && teamMatch.getVtWId() != null))
                spinW.setSelection(Math.max(team.indexOfPlayer(isYouHome ? teamMatch.getHtWId() : teamMatch.getVtWId()), 0));
        }
        List<Spinner> spinnerList = new ArrayList<>();
        spinnerList.add(spinN);
        spinnerList.add(spinS);
        spinnerList.add(spinE);
        spinnerList.add(spinW);
        // Checks run in order: the match must still be in the adapter list, the four seats must
        // hold four different players, and the team must have been found. Only then is the
        // progress dialog shown and the write chain started.
        btnSubmit.setOnClickListener(view -> {
            boolean thisMatchExists = false;
            // Matching is by id rather than by object, so a list refilled with new objects still
            // counts. A match removed from the list in the meantime stops the submit.
            for (int i = 0; i < matchList.size(); i++) {
                if (matchList.get(i).getId().equals(teamMatch.getId())) {
                    thisMatchExists = true;
                    break;
                }
            }
            if (!thisMatchExists) {
                new AlertDialog.Builder(context).setMessage("Team match not found, please refresh the page").setPositiveButton("OK", null).show();
                dialogInputLineup.dismiss();
            } else {
                boolean isPlayerSame = false;
                // Compares the four selected positions pairwise, six comparisons in all. One equal
                // pair is enough to reject, for example N and E both on position 2.
                for (int i = 0; i < spinnerList.size(); i++) {
                    for (int j = i + 1; j < spinnerList.size(); j++) {
                        if (spinnerList.get(i).getSelectedItemPosition() == spinnerList.get(j).getSelectedItemPosition()) {
                            isPlayerSame = true;
                            break;
                        }
                    }
                    if (isPlayerSame)
                        break;
                }
                if (isPlayerSame) {
                    new AlertDialog.Builder(context).setMessage("Use different player in each position").setPositiveButton("OK", null).show();
                } else if (selectedTeam == null) {
                    new AlertDialog.Builder(context).setMessage("Team not found").setPositiveButton("OK", null).show();
                } else {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Saving Line Up");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // User ids come from the team's player list at the selected positions, while
                    // the names come from the spinner text. Both describe the same players only
                    // because the adapter was built from that list in order.
                    String nId = selectedTeam.getPlayerList().get(spinN.getSelectedItemPosition()).getUserId();
                    String sId = selectedTeam.getPlayerList().get(spinS.getSelectedItemPosition()).getUserId();
                    String eId = selectedTeam.getPlayerList().get(spinE.getSelectedItemPosition()).getUserId();
                    String wId = selectedTeam.getPlayerList().get(spinW.getSelectedItemPosition()).getUserId();
                    String n = spinN.getSelectedItem().toString().trim();
                    String s = spinS.getSelectedItem().toString().trim();
                    String e = spinE.getSelectedItem().toString().trim();
                    String w = spinW.getSelectedItem().toString().trim();
                    Map<String, Object> updateMap = new HashMap<>();
                    // teamMatch is updated in memory before the write because loadPairs reads the
                    // new seat ids and names back from it to find or create the NS and EW pairs.
                    if (isYouHome) {
                        teamMatch.setHtN(n);
                        teamMatch.setHtS(s);
                        teamMatch.setHtE(e);
                        teamMatch.setHtW(w);
                        teamMatch.setHtNId(nId);
                        teamMatch.setHtSId(sId);
                        teamMatch.setHtEId(eId);
                        teamMatch.setHtWId(wId);
                    } else {
                        teamMatch.setVtN(n);
                        teamMatch.setVtS(s);
                        teamMatch.setVtE(e);
                        teamMatch.setVtW(w);
                        teamMatch.setVtNId(nId);
                        teamMatch.setVtSId(sId);
                        teamMatch.setVtEId(eId);
                        teamMatch.setVtWId(wId);
                    }
                    // Seat fields are written as ht or vt plus the seat letter, for example htN
                    // and htNId for the home north player.
                    String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId() + "/";
                    String htVt = (isYouHome ? "ht" : "vt");
                    updateMap.put(matchBranch + htVt + "N", n);
                    updateMap.put(matchBranch + htVt + "S", s);
                    updateMap.put(matchBranch + htVt + "E", e);
                    updateMap.put(matchBranch + htVt + "W", w);
                    updateMap.put(matchBranch + htVt + "NId", nId);
                    updateMap.put(matchBranch + htVt + "SId", sId);
                    updateMap.put(matchBranch + htVt + "EId", eId);
                    updateMap.put(matchBranch + htVt + "WId", wId);
                    // setPairId adds the pair bookkeeping to this same map, so seats, pair ids,
                    // pair numbers and play counts go out in one multi-path update. The dialog is
                    // dismissed only on success, so the user can retry after a failure.
                    setPairId(teamMatch, selectedTeam, updateMap, map -> databaseReference.updateChildren(map).addOnCompleteListener(task -> {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            dialogInputLineup.dismiss();
                            Toast.makeText(context, "Submit Line Up Successful", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Submit Line Up Failed", Toast.LENGTH_SHORT).show();
                        }
                    }));
                }
            }
        });
    }

    /**
     * First step of the pair chain. It reads the team's pairs node, a map from pair key to pair
     * number, and hands it to loadPairs along with the pending update map. A cancelled read shows
     * a failure toast and does not call the callback.
     */
    private void setPairId(TeamMatch teamMatch, Team team, Map<String, Object> updateMap, ObjectCallback<Map<String, Object>> callback) {
        databaseReference.child("teams").child(tourId).child(team.getId()).child("pairs").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Map<String, Object> pairNums = new HashMap<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Values are read as Long, so pairNums holds each pair key's number, ready to
                    // be copied into the match's PairNum fields.
                    pairNums.put(ds.getKey(), ds.getValue(Long.class));
                }
                loadPairs(teamMatch, team, pairNums, updateMap, callback);
                databaseReference.child("teams").child(tourId).child(team.getId()).child("pairs").removeEventListener(this);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, "Submit Line Up Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves the NS and EW pairs for one side of the match. Each pair key listed under the team
     * is checked against the two seat ids of each partnership, in either order. A hit reuses that
     * key and a miss creates a new pair. roundPlayedCount goes up by one for a pair that becomes
     * the side's pair for this match, and down by one for the side's earlier pair when that pair
     * differs.
     */
    private void loadPairs(TeamMatch teamMatch, Team team, Map<String, Object> pairNums, Map<String, Object> updateMap, ObjectCallback<Map<String, Object>> callback) {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean isNSFound = false;
                boolean isEWFound = false;
                DataSnapshot ds;
                Pair pair;
                String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId() + "/";
                // The side being saved is recovered from the team id instead of being passed in. A
                // team that is not the home team is treated as the visitor.
                boolean isYouHome = team.getId().equals(teamMatch.getHtId());
                for (String key : pairNums.keySet()) {
                    // Pair records are looked up only for keys listed under this team, so other
                    // teams' pairs are never matched. Keys with no stored record are skipped.
                    ds = dataSnapshot.child(key);
                    pair = ds.getValue(Pair.class);
                    if (pair != null) {
                        if (isYouHome) {
                            if ((pair.getUser1().equals(teamMatch.getHtNId()) || pair.getUser1().equals(teamMatch.getHtSId())) &&
                                    (pair.getUser2().equals(teamMatch.getHtNId()) || pair.getUser2().equals(teamMatch.getHtSId()))) {
                                // Count changes by case. No earlier pair means +1 for this one. A
                                // different earlier pair means -1 for it and +1 here. The same
                                // pair already recorded means no change, so resubmitting an
                                // unchanged lineup leaves the count alone.
                                if (teamMatch.getHtNSPairId() == null) {
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                } else if (!teamMatch.getHtNSPairId().equals(key)) {
                                    updateMap.put("/pairs/" + tourId + "/" + teamMatch.getHtNSPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                }
                                teamMatch.setHtNSPairId(key);
                                updateMap.put(matchBranch + "/htNSPairId", key);
                                updateMap.put(matchBranch + "/htNSPairNum", pairNums.get(key));
                                isNSFound = true;
                            } else if ((pair.getUser1().equals(teamMatch.getHtEId()) || pair.getUser1().equals(teamMatch.getHtWId())) &&
                                    (pair.getUser2().equals(teamMatch.getHtEId()) || pair.getUser2().equals(teamMatch.getHtWId()))) {
                                if (teamMatch.getHtEWPairId() == null) {
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                } else if (!teamMatch.getHtEWPairId().equals(key)) {
                                    updateMap.put("/pairs/" + tourId + "/" + teamMatch.getHtEWPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                }
                                teamMatch.setHtEWPairId(key);
                                updateMap.put(matchBranch + "/htEWPairId", key);
                                updateMap.put(matchBranch + "/htEWPairNum", pairNums.get(key));
                                isEWFound = true;
                            }
                        } else {
                            if ((pair.getUser1().equals(teamMatch.getVtNId()) || pair.getUser1().equals(teamMatch.getVtSId())) &&
                                    (pair.getUser2().equals(teamMatch.getVtNId()) || pair.getUser2().equals(teamMatch.getVtSId()))) {
                                if (teamMatch.getVtNSPairId() == null) {
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                } else if (!teamMatch.getVtNSPairId().equals(key)) {
                                    updateMap.put("/pairs/" + tourId + "/" + teamMatch.getVtNSPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                }
                                teamMatch.setVtNSPairId(key);
                                updateMap.put(matchBranch + "/vtNSPairId", key);
                                updateMap.put(matchBranch + "/vtNSPairNum", pairNums.get(key));
                                isNSFound = true;
                            } else if ((pair.getUser1().equals(teamMatch.getVtEId()) || pair.getUser1().equals(teamMatch.getVtWId())) &&
                                    (pair.getUser2().equals(teamMatch.getVtEId()) || pair.getUser2().equals(teamMatch.getVtWId()))) {
                                if (teamMatch.getVtEWPairId() == null) {
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                } else if (!teamMatch.getVtEWPairId().equals(key)) {
                                    updateMap.put("/pairs/" + tourId + "/" + teamMatch.getVtEWPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                                    updateMap.put("/pairs/" + tourId + "/" + key + "/roundPlayedCount", ServerValue.increment(1));
                                }
                                teamMatch.setVtEWPairId(key);
                                updateMap.put(matchBranch + "/vtEWPairId", key);
                                updateMap.put(matchBranch + "/vtEWPairNum", pairNums.get(key));
                                isEWFound = true;
                            }
                        }
                    }
                }
                // add pair to database and teams jika pair belum ada, dan disimpan turnament teamMatch
                Map<String, String> newPair = new HashMap<>();
                if (isYouHome) {
                    if (!isNSFound) {
                        // push().getKey() generates a unique key locally without a network round
                        // trip, so the new pair's fields can join the same batched update.
                        String newKey = databaseReference.child("pairs").child(tourId).push().getKey();
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user1", teamMatch.getHtNId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user2", teamMatch.getHtSId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name1", teamMatch.getHtN());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name2", teamMatch.getHtS());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/teamId", team.getId());
                        // A new pair starts at a plain 1 rather than an increment. Its pair number
                        // is filled in later by setNewPairNum.
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/roundPlayedCount", 1);
                        updateMap.put(matchBranch + "/htNSPairId", newKey);
                        // The side's earlier pair, if any, loses this match, the same as in the
                        // switch case above.
                        if (teamMatch.getHtNSPairId() != null)
                            updateMap.put("/pairs/" + tourId + "/" + teamMatch.getHtNSPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                        teamMatch.setHtNSPairId(newKey);
                        // newPair records which partnership each new key belongs to, so
                        // setNewPairNum can write htNSPairNum or htEWPairNum to match.
                        newPair.put(newKey, "NS");
                    }
                    if (!isEWFound) {
                        String newKey = databaseReference.child("pairs").child(tourId).push().getKey();
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user1", teamMatch.getHtEId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user2", teamMatch.getHtWId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name1", teamMatch.getHtE());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name2", teamMatch.getHtW());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/teamId", team.getId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/roundPlayedCount", 1);
                        updateMap.put(matchBranch + "/htEWPairId", newKey);
                        if (teamMatch.getHtEWPairId() != null)
                            updateMap.put("/pairs/" + tourId + "/" + teamMatch.getHtEWPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                        teamMatch.setHtEWPairId(newKey);
                        newPair.put(newKey, "EW");
                    }
                } else {
                    if (!isNSFound) {
                        String newKey = databaseReference.child("pairs").child(tourId).push().getKey();
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user1", teamMatch.getVtNId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user2", teamMatch.getVtSId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name1", teamMatch.getVtN());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name2", teamMatch.getVtS());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/teamId", team.getId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/roundPlayedCount", 1);
                        updateMap.put(matchBranch + "/vtNSPairId", newKey);
                        if (teamMatch.getVtNSPairId() != null)
                            updateMap.put("/pairs/" + tourId + "/" + teamMatch.getVtNSPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                        teamMatch.setVtNSPairId(newKey);
                        newPair.put(newKey, "NS");
                    }
                    if (!isEWFound) {
                        String newKey = databaseReference.child("pairs").child(tourId).push().getKey();
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user1", teamMatch.getVtEId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/user2", teamMatch.getVtWId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name1", teamMatch.getVtE());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/name2", teamMatch.getVtW());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/teamId", team.getId());
                        updateMap.put("/pairs/" + tourId + "/" + newKey + "/roundPlayedCount", 1);
                        updateMap.put(matchBranch + "/vtEWPairId", newKey);
                        if (teamMatch.getVtEWPairId() != null)
                            updateMap.put("/pairs/" + tourId + "/" + teamMatch.getVtEWPairId() + "/roundPlayedCount", ServerValue.increment(-1));
                        teamMatch.setVtEWPairId(newKey);
                        newPair.put(newKey, "EW");
                    }
                }
                // update pairNum di /pairNum dan /teams jika ada new pair
                if (newPair.size() > 0) {
                    // New pairs need numbers from the shared counter before the write. Without new
                    // pairs the map is already complete and goes straight to the caller's write.
                    setNewPairNum(teamMatch, team, newPair, updateMap, callback);
                } else {
                    callback.onCallback(updateMap);
                }
                databaseReference.child("pairs").child(tourId).removeEventListener(this);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, "Submit Line Up Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Allocates consecutive pair numbers in a transaction on the tournament's pairNum node, where
     * each child maps a number to a pair key. Numbering continues from the count of existing
     * children, so new pairs get count+1, count+2 and so on. Example: 7 existing children and two
     * new pairs give 8 and 9. The transaction body may run more than once under contention; it
     * rewrites the same update-map keys each time, so the final attempt's numbers are the ones
     * sent.
     */
    private void setNewPairNum(TeamMatch teamMatch, Team team, Map<String, String> newPair, Map<String, Object> updateMap, ObjectCallback<Map<String, Object>> callback) {
        databaseReference.child("pairNum").child(tourId).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId() + "/";
                boolean isYouHome = team.getId().equals(teamMatch.getHtId());
                long newPairNum = mutableData.getChildrenCount();
                // newPair is a HashMap, so its iteration order decides which of NS or EW gets the
                // lower number, and that order is not fixed.
                for (String key : newPair.keySet()) {
                    newPairNum += 1;
                    updateMap.put("/pairs/" + tourId + "/" + key + "/pairNum", newPairNum);
                    updateMap.put("/teams/" + tourId + "/" + team.getId() + "/pairs/" + key, newPairNum);
                    updateMap.put(matchBranch + "/" + (isYouHome ? "ht" : "vt") + newPair.get(key) + "PairNum", newPairNum);
                    // Writing the number into the transaction data is what claims it. A client
                    // allocating at the same moment sees the new child and continues from the
                    // higher count.
                    mutableData.child(String.valueOf(newPairNum)).setValue(key);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                // Only a committed transaction lets the batched lineup write go ahead. An error or
                // an abort dismisses the progress dialog, and nothing from the map is written.
                if (databaseError != null || !committed) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Submit Line Up Failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.onCallback(updateMap);
            }
        });
    }

    /**
     * Admin edit of the table and the teams. The team spinners list only teams that do not appear
     * in any other match of this list, so this match's own teams stay selectable and teams used
     * elsewhere are left out.
     */
    private void showDialogEdit(TeamMatch teamMatch) {
        dialogEdit = new AlertDialog.Builder(context).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_match, null);
        Spinner spinTable = dialogView.findViewById(R.id.spinTable);
        Spinner spinHt = dialogView.findViewById(R.id.spinHt);
        Spinner spinVt = dialogView.findViewById(R.id.spinVt);
        Button btnSave = dialogView.findViewById(R.id.btnAdd);
        boolean isExist;
        List<String> teamNameList = new ArrayList<>();
        for (Team team : teamList) {
            String teamName = team.getTeamName();
            isExist = false;
            for (TeamMatch teamMatch_ : matchList) {
                if (teamMatch_.getId().equals(teamMatch.getId())) {
                    continue;
                }
                if (isExist || teamMatch_.getHt().equals(teamName) || teamMatch_.getVt().equals(teamName)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                teamNameList.add(teamName);
            }
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, teamNameList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinHt.setAdapter(arrayAdapter);
        spinVt.setAdapter(arrayAdapter);
        // Preselects the current teams by name. Both are in the list because this match is skipped
        // when filtering.
        spinHt.setSelection(teamNameList.indexOf(teamMatch.getHt()));
        spinVt.setSelection(teamNameList.indexOf(teamMatch.getVt()));
        List<String> tableList = new ArrayList<>();
        // One table per two teams, rounding up for an odd count. Example: 7 teams and 8 teams both
        // give tables 1 to 4.
        for (int i = 1; i <= (teamList.size() % 2 == 0 ? teamList.size() : teamList.size() + 1) / 2; i++) {
            tableList.add(String.valueOf(i));
        }
        arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, tableList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTable.setAdapter(arrayAdapter);
        // Table numbers are 1-based and spinner positions 0-based.
        spinTable.setSelection((int) teamMatch.getTable() - 1);
        btnSave.setText(R.string.save);
        btnSave.setOnClickListener(view -> {
            // A changed table is written on its own straight away and the dialog closes. The team
            // checks below still run in the same click.
            long table = Long.parseLong(spinTable.getSelectedItem().toString());
            if (table != teamMatch.getTable()) {
                databaseReference.child("tournamentTMs").child(tourId).child(round).child(teamMatch.getId()).child("table").setValue(table);
                teamMatch.setTable(table);
                dialogEdit.dismiss();
            }
            String ht = spinHt.getSelectedItem().toString();
            String vt = spinVt.getSelectedItem().toString();
            // The same name on both sides is rejected before any team write happens.
            if (ht.equals(vt)) {
                new AlertDialog.Builder(context).setMessage("HT and VT is a same team").setPositiveButton("OK", null).show();
                if (progressDialog != null)
                    progressDialog.dismiss();
                return;
            }
            String htId = null;
            String vtId = null;
            // Resolves both names to ids in one pass. The else-if chain lets one team entry fill
            // only one side.
            for (Team team : teamList) {
                if (htId == null && ht.equals(team.getTeamName())) {
                    htId = team.getId();
                } else if (vtId == null && vt.equals(team.getTeamName())) {
                    vtId = team.getId();
                } else if (htId != null && vtId != null) {
                    break;
                }
            }
            if (htId == null || vtId == null) {
                new AlertDialog.Builder(context).setMessage("Team not found, please try again").setPositiveButton("OK", null).show();
                if (progressDialog != null)
                    progressDialog.dismiss();
                return;
            }
            // Each side is replaced only when its id changed. Two changeTeam calls run
            // independently, each with its own writes and VP rebuild.
            if (!htId.equals(teamMatch.getHtId())) {
                changeTeam(teamMatch, htId, true);
            }
            if (!vtId.equals(teamMatch.getVtId())) {
                changeTeam(teamMatch, vtId, false);
            }
        });
        dialogEdit.setView(dialogView);
        dialogEdit.show();
    }

    /**
     * Moves one side of the match to another team. The old team loses this round's teamScore
     * entry. The new team gets the match's score from the replaced side's point of view, with
     * impWe and impThey swapped when the visitor side changes. A bye on either end has no
     * teamScore entry, so it is skipped.
     */
    public void changeTeam(TeamMatch teamMatch, String teamId, boolean isChangeHt) {
        String scoreBranch;
        Map<String, Object> updateMap = new HashMap<>();
        if (isChangeHt) {
            if (!teamMatch.getHtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", null);
                updateMap.put(scoreBranch + "/vp", null);
                updateMap.put(scoreBranch + "/impWe", null);
                updateMap.put(scoreBranch + "/impThey", null);
            }
            if (!teamId.equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamId + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
                updateMap.put(scoreBranch + "/vp", teamMatch.getHtVP());
                updateMap.put(scoreBranch + "/impWe", teamMatch.getHtIMP());
                updateMap.put(scoreBranch + "/impThey", teamMatch.getVtIMP());
            }
            updateMap.put("/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId() + "/htId", teamId);
        } else {
            if (!teamMatch.getVtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", null);
                updateMap.put(scoreBranch + "/vp", null);
                updateMap.put(scoreBranch + "/impWe", null);
                updateMap.put(scoreBranch + "/impThey", null);
            }
            if (!teamId.equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamId + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
                updateMap.put(scoreBranch + "/vp", teamMatch.getVtVP());
                updateMap.put(scoreBranch + "/impWe", teamMatch.getVtIMP());
                updateMap.put(scoreBranch + "/impThey", teamMatch.getHtIMP());
            }
            updateMap.put("/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId() + "/vtId", teamId);
        }
        // Totals are rebuilt only after this write succeeds, so sumTeamVP reads the moved round
        // entries.
        databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Toast.makeText(context, "Change Team Failed", Toast.LENGTH_SHORT).show();
            } else {
                updateMap.clear();
                // teamMatch is not updated locally here, so its id still names the replaced team.
                // The old team's totals are rebuilt first and then the new team's, into one map
                // for a single write.
                String oldTeamId = (isChangeHt ? teamMatch.getHtId() : teamMatch.getVtId());
                sumTeamVP(oldTeamId, updateMap, map -> sumTeamVP(teamId, map, map2 -> databaseReference.updateChildren(map2).addOnCompleteListener(task2 -> {
                    if (!task2.isSuccessful())
                        Toast.makeText(context, "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                    else
                        dialogEdit.dismiss();
                })));
            }
        });
    }

    /**
     * Lets an admin overwrite IMPs and VPs. Calculate only fills the VP fields from the IMP
     * fields. Adjust stores whatever the four fields hold, so VPs can be typed in directly and
     * need not follow from the IMPs.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogAdjust(TeamMatch teamMatch) {
        AlertDialog dialogAdjustScore = new AlertDialog.Builder(context).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_team_adjust_score, null);
        EditText etHtIMP = dialogView.findViewById(R.id.etHtImp);
        EditText etVtIMP = dialogView.findViewById(R.id.etVtImp);
        EditText etHtVP = dialogView.findViewById(R.id.etHtVp);
        EditText etVtVP = dialogView.findViewById(R.id.etVtVp);
        Button btnAdjust = dialogView.findViewById(R.id.btnAdjust);
        Button btnCalculate = dialogView.findViewById(R.id.btnCalculate);
        etHtIMP.setText(String.valueOf(teamMatch.getHtIMP()));
        etVtIMP.setText(String.valueOf(teamMatch.getVtIMP()));
        etHtVP.setText(String.format(Locale.getDefault(), "%.2f", teamMatch.getHtVP()));
        etVtVP.setText(String.format(Locale.getDefault(), "%.2f", teamMatch.getVtVP()));
        btnCalculate.setOnClickListener(view -> {
            // BOARD_PER arrives from the launching intent as a string and gives the board count
            // for the VP scale.
            final int numBoard = Integer.parseInt(((Activity) context).getIntent().getStringExtra("BOARD_PER"));
            int htIMP, vtIMP;
            try {
                htIMP = Integer.parseInt(etHtIMP.getText().toString().trim());
                vtIMP = Integer.parseInt(etVtIMP.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(context, "Adjust Score Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            double htVP, vtVP;
            // The side with more IMPs gets calculateVP for the margin, and the other side gets 20
            // minus that, rounded to 2 places. A tie goes to the else branch: calculateVP(n, 0) is
            // 10.00, so both sides get 10.00.
            int impDiff = htIMP - vtIMP;
            if (impDiff > 0) {
                htVP = calculateVP(numBoard, impDiff);
                vtVP = new BigDecimal(20 - htVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                vtVP = calculateVP(numBoard, impDiff*-1);
                htVP = new BigDecimal(20 - vtVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
            etHtVP.setText(String.format(Locale.getDefault(), "%.2f", htVP));
            etVtVP.setText(String.format(Locale.getDefault(), "%.2f", vtVP));
        });
        btnAdjust.setOnClickListener(view -> {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Adjusting Score");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // VPs are displayed with the default locale's formatting, so they are parsed with the
            // same locale. In a locale with a decimal comma, "12,50" parses as 12.5.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            Number numberHtVP;
            Number numberVtVP;
            try {
                numberHtVP = numberFormat.parse(etHtVP.getText().toString().trim());
                numberVtVP = numberFormat.parse(etVtVP.getText().toString().trim());
                // The IMP fields are parsed here only to reject bad input before anything is
                // written. They are parsed again when the map is built.
                Integer.parseInt(etHtIMP.getText().toString().trim());
                Integer.parseInt(etVtIMP.getText().toString().trim());
            } catch (ParseException | NumberFormatException e) {
                progressDialog.dismiss();
                Toast.makeText(context, "Adjust Score Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            if (numberHtVP != null && numberVtVP != null) {
                double htVP = numberHtVP.doubleValue();
                double vtVP = numberVtVP.doubleValue();
                // Rounds half-up to 2 decimals from the double's exact binary value before
                // storing.
                htVP = new BigDecimal(htVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
                vtVP = new BigDecimal(vtVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
                Map<String, Object> updateMap = new HashMap<>();
                String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId();
                updateMap.put(matchBranch + "/htIMP", Integer.parseInt(etHtIMP.getText().toString().trim()));
                updateMap.put(matchBranch + "/vtIMP", Integer.parseInt(etVtIMP.getText().toString().trim()));
                updateMap.put(matchBranch + "/htVP", htVP);
                updateMap.put(matchBranch + "/vtVP", vtVP);
                String scoreBranch;
                // Each non-bye team's teamScore entry for this round mirrors the match, with impWe
                // and impThey taken from that team's side.
                if (!teamMatch.getHtId().equals("bye")) {
                    scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
                    updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
                    updateMap.put(scoreBranch + "/vp", htVP);
                    updateMap.put(scoreBranch + "/impWe", Integer.parseInt(etHtIMP.getText().toString().trim()));
                    updateMap.put(scoreBranch + "/impThey", Integer.parseInt(etVtIMP.getText().toString().trim()));
                }
                if (!teamMatch.getVtId().equals("bye")) {
                    scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
                    updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
                    updateMap.put(scoreBranch + "/vp", vtVP);
                    updateMap.put(scoreBranch + "/impWe", Integer.parseInt(etVtIMP.getText().toString().trim()));
                    updateMap.put(scoreBranch + "/impThey", Integer.parseInt(etHtIMP.getText().toString().trim()));
                }
                databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Team Match Adjust Failed", Toast.LENGTH_SHORT).show();
                    } else {
                        updateMap.clear();
                        // Both teams' running totals are rebuilt into one map and written
                        // together. The dialog closes only when that second write succeeds.
                        sumTeamVP(teamMatch.getHtId(), updateMap, map -> sumTeamVP(teamMatch.getVtId(), map, map2 -> databaseReference.updateChildren(map2).addOnCompleteListener(task2 -> {
                            progressDialog.dismiss();
                            if (!task2.isSuccessful())
                                Toast.makeText(context, "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                            else
                                dialogAdjustScore.dismiss();
                        })));
                    }
                });
            } else {
                progressDialog.dismiss();
                Toast.makeText(context, "Adjust Score Failed", Toast.LENGTH_SHORT).show();
            }
        });
        dialogAdjustScore.setView(dialogView);
        dialogAdjustScore.show();
    }

    /**
     * Confirms swapping the home and visitor results; the message shows the values each side will
     * have after the swap. Confirming a bye match does nothing.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogSwap(TeamMatch teamMatch) {
        String matchName = teamMatch.getHt() + " VS " + teamMatch.getVt();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Swap result \"" + matchName + "\"?");
        builder.setMessage("HT IMP = " + teamMatch.getVtIMP() + "\nVT IMP = " + teamMatch.getHtIMP() + "\nHT VP = " + teamMatch.getVtVP() + "\nVT VP = " + teamMatch.getHtVP());
        // actionCancel
        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
        // actionSwap
        builder.setPositiveButton("SWAP", (dialog, which) -> {
            if (!(teamMatch.getHtId().equals("bye") || teamMatch.getVtId().equals("bye"))) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Swaping Result");
                progressDialog.setCancelable(false);
                progressDialog.show();
                swapResult(teamMatch);
            }
        });
        builder.create().show();
    }

    /**
     * Resets the match to unscored: IMPs and VPs go to zero, seat names are removed, imported
     * boards are deleted, and both teams' round scores are zeroed while their idTeamMatch link
     * stays.
     */
    private void showDialogClear(TeamMatch teamMatch) {
        String matchName = teamMatch.getHt() + " VS " + teamMatch.getVt();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Clear score \"" + matchName + "\"?");
        // actionCancel
        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
        // actionClear
        builder.setPositiveButton("CLEAR", (dialog, which) -> {
            Map<String, Object> updateMap = new HashMap<>();
            String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId();
            updateMap.put(matchBranch + "/htIMP", 0);
            updateMap.put(matchBranch + "/vtIMP", 0);
            updateMap.put(matchBranch + "/htVP", 0.0);
            updateMap.put(matchBranch + "/vtVP", 0.0);
            updateMap.put(matchBranch + "/htN", null);
            updateMap.put(matchBranch + "/htS", null);
            updateMap.put(matchBranch + "/htE", null);
            updateMap.put(matchBranch + "/htW", null);
            updateMap.put(matchBranch + "/vtN", null);
            updateMap.put(matchBranch + "/vtS", null);
            updateMap.put(matchBranch + "/vtE", null);
            updateMap.put(matchBranch + "/vtW", null);
            // Boards are stored per match id, outside the tournament branch.
            updateMap.put("/teamBoards/" + teamMatch.getId(), null);
            String scoreBranch;
            if (!teamMatch.getHtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
                updateMap.put(scoreBranch + "/vp", 0.0);
                updateMap.put(scoreBranch + "/impWe", 0);
                updateMap.put(scoreBranch + "/impThey", 0);
            }
            if (!teamMatch.getVtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
                updateMap.put(scoreBranch + "/vp", 0.0);
                updateMap.put(scoreBranch + "/impWe", 0);
                updateMap.put(scoreBranch + "/impThey", 0);
            }
            databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                } else {
                    updateMap.clear();
                    // After the zeroed scores are written, both teams' running totals are rebuilt,
                    // so the totalVp of later rounds drops by the cleared amounts.
                    sumTeamVP(teamMatch.getHtId(), updateMap, map -> sumTeamVP(teamMatch.getVtId(), map, map2 -> databaseReference.updateChildren(map2).addOnCompleteListener(task2 -> {
                        if (!task2.isSuccessful())
                            Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                        else {
                            matchList.remove(teamMatch);
                            notifyDataSetChanged();
                            lastUpdate();
                        }
                    })));
                }
            });
        });
        builder.create().show();
    }

    /**
     * Deletes the match node, its boards and both teams' teamScore entries for this round in one
     * write. It then rebuilds both teams' totals and removes the row locally.
     */
    private void showDialogDelete(TeamMatch teamMatch) {
        String matchName = teamMatch.getHt() + " VS " + teamMatch.getVt();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete match \"" + matchName + "\"?");
        // actionCancel
        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
        // actionDelete
        builder.setPositiveButton("DELETE", (dialog, which) -> {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId(), null);
            updateMap.put("/teamBoards/" + teamMatch.getId(), null);
            String scoreBranch;
            if (!teamMatch.getHtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", null);
                updateMap.put(scoreBranch + "/vp", null);
                updateMap.put(scoreBranch + "/impWe", null);
                updateMap.put(scoreBranch + "/impThey", null);
            }
            if (!teamMatch.getVtId().equals("bye")) {
                scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
                updateMap.put(scoreBranch + "/idTeamMatch", null);
                updateMap.put(scoreBranch + "/vp", null);
                updateMap.put(scoreBranch + "/impWe", null);
                updateMap.put(scoreBranch + "/impThey", null);
            }
            databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                } else {
                    updateMap.clear();
                    sumTeamVP(teamMatch.getHtId(), updateMap, map -> sumTeamVP(teamMatch.getVtId(), map, map2 -> databaseReference.updateChildren(map2).addOnCompleteListener(task2 -> {
                        if (!task2.isSuccessful())
                            Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                        else {
                            matchList.remove(teamMatch);
                            notifyDataSetChanged();
                            lastUpdate();
                        }
                    })));
                }
            });
        });
        builder.create().show();
    }

    /**
     * Deletes each match in the list, with its boards and round scores, in one batched write. It
     * then rebuilds totals for the listed teams through recurseSumTeamVP before clearing the list.
     */
    private void showDialogDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete All Team Matches?");
        // actionCancel
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        // actionDelete
        builder.setPositiveButton("Delete", (dialog, which) -> {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting All Matches");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Map<String, Object> updateMap = new HashMap<>();
            // The map is built from matchList before the write, so it covers exactly the rows
            // shown when Delete was pressed.
            for (TeamMatch teamMatch : matchList) {
                updateMap.put("/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId(), null);
                updateMap.put("/teamBoards/" + teamMatch.getId(), null);
                String scoreBranch;
                if (!teamMatch.getHtId().equals("bye")) {
                    scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
                    updateMap.put(scoreBranch + "/idTeamMatch", null);
                    updateMap.put(scoreBranch + "/vp", null);
                    updateMap.put(scoreBranch + "/impWe", null);
                    updateMap.put(scoreBranch + "/impThey", null);
                }
                if (!teamMatch.getVtId().equals("bye")) {
                    scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
                    updateMap.put(scoreBranch + "/idTeamMatch", null);
                    updateMap.put(scoreBranch + "/vp", null);
                    updateMap.put(scoreBranch + "/impWe", null);
                    updateMap.put(scoreBranch + "/impThey", null);
                }
            }
            databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                } else {
                    updateMap.clear();
                    // updateMap is cleared and reused to collect the totals of the listed teams.
                    recurseSumTeamVP(0, updateMap);
                }
            });
        });
        builder.create().show();
    }

    /**
     * Walks matchList by index, chaining sumTeamVP for the home team and then the visiting team of
     * each match into one shared map. It recurses from inside the last callback, so the reads run
     * one after another. When num reaches the list size, the whole map is written once. Example: 3
     * matches give up to 6 reads, fewer with byes, then one write.
     */
    private void recurseSumTeamVP(int num, Map<String, Object> updateMap) {
        if (num < matchList.size()) {
            // num is captured by the lambdas, so each callback still refers to the match this step
            // started with.
            sumTeamVP(matchList.get(num).getHtId(), updateMap, map -> sumTeamVP(matchList.get(num).getVtId(), map, map2 -> recurseSumTeamVP(num+1, map2)));
        } else {
            databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
                progressDialog.dismiss();
                if (!task.isSuccessful()) {
                    Toast.makeText(context, "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                } else {
                    matchList.clear();
                    notifyDataSetChanged();
                    lastUpdate();
                }
            });
        }
    }

    /**
     * Fetches a results page on a worker thread, since Android does not allow network access on
     * the main thread. The input link is turned into a results view link and the page is
     * downloaded. A page marked fatal is fetched again, three attempts in all, before giving up. A
     * good page goes to parseLinkData on the same worker thread.
     */
    @SuppressLint("SetTextI18n")
    public void loadHTML(String inputLink, TeamMatch teamMatch) {
        new Thread(() -> {
            try {
                // Everything from "&u" on is dropped, so a user parameter already in the link
                // gives way to the fixed one appended below.
                String link = inputLink.split("&u")[0];
                // The result site's address is one setting; the links below are built from it.
                String site = context.getString(R.string.result_site);
                // The host part of the configured site is used to recognise links that already
                // point at it.
                String siteHost = site.split("//")[1];
                int threeTimesError = 0;
                String html = "";
                boolean isFatal = true;
                // isFatal starts true so the loop runs at least once.
                while (isFatal) {
                    // A view link on the configured site only gets the user parameter. The two
                    // other recognised forms carry a tournament id after tourney= or id=, which is
                    // copied into a view link on the configured site.
                    if (inputLink.contains(siteHost + "tview.php?t=")) {
                        link = link + "&u=bridgepocket";
                    } else if (inputLink.contains("bridgebase.com/myhands/hands.php?tourney=")) {
                        link = site + "tview.php?t=" + inputLink.split("tourney=")[1].split("-&username=")[0] + "&u=bridgepocket";
                    } else if (inputLink.contains("bridgebase.com/myhands/fetchtm.php?id=")) {
                        link = site + "tview.php?t=" + inputLink.split("id=")[1] + "&u=bridgepocket";
                    } else {
                        // Any other input is treated as a search term. Each "#" is removed, a th=
                        // view link contributes the part before "~", and the archive page is
                        // scanned line by line for the first href whose target starts with that
                        // term.
                        String searchHref;
                        if (inputLink.contains("#")) {
                            searchHref = inputLink.replace("#", "");
                        } else if (inputLink.contains(siteHost + "tview.php?th=")) {
                            searchHref = inputLink.split("th=")[1].split("~")[0];
                        } else {
                            searchHref = inputLink;
                        }
                        URL url = new URL(site + "tarchive.php?offset=0&m=team&d=Team%20Games");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                        String line;
                        try {
                            do {
                                line = reader.readLine();
                            } while (line != null && !line.contains("href=\"tview.php?t=" + searchHref));
                        } finally {
                            reader.close();
                        }
                        // The found href is relative, so it is joined to the site address and
                        // given the user parameter.
                        link = site + line.split("href=\"")[1].split("\"")[0] + "&u=bridgepocket";
                    }
                    URL url = new URL(link);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                    html = stringBuilder.toString();
                    // A page containing the fatal class counts as an error. The loop repeats, and
                    // threeTimesError counts the attempts.
                    isFatal = html.contains("class=\"fatal\"");
                    threeTimesError++;
                    // a third fetch that is still fatal ends in failure
                    if (isFatal && threeTimesError == 3) {
                        Log.d("LOAD_HTML", "gagal pertama");
                        progressDialog.dismiss();
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(context, "Adding Match failed, please check your link!", Toast.LENGTH_LONG).show()
                        );
                        return;
                    }
                }
                // Parsing and the first database write start on this worker thread; the write's
                // completion listener runs later on the main thread.
                parseLinkData(link, teamMatch, html);
            } catch (Exception e) {
                // Any failure ends here with a log entry and a failure toast posted to the main
                // thread. That includes network errors and any split index or number error inside
                // parseLinkData.
                e.printStackTrace();
                Log.d("LOAD_HTML", "gagal kedua");
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "Adding Match failed, please check your link!", Toast.LENGTH_LONG).show()
                );
            }
        }).start();
    }

    /**
     * Extracts match data from the results page by splitting on fixed HTML markers. It reads the
     * eight seat names of the two tables, the two team names, each board's contracts, links, NS
     * scores and IMPs, and the totals row. Fuzzy name matching decides which listed team is home.
     * Everything is then mapped onto ht and vt fields and written, with both teams' teamScore
     * entries, in one update, followed by a totals rebuild.
     */
    @SuppressLint("DefaultLocale")
    public void parseLinkData(String link, TeamMatch teamMatch, String text) {
        String matchId = teamMatch.getId();
        String hostNick = text.split("Host</td><td class=\"bbo_tlv username\">")[1].split("<")[0];
        // The text after the Table 1 header starts with the first table's north name. Splitting it
        // on the row separator gives the later seat rows used for west, east and south.
        String s = text.split("Table 1</th></tr></thead><tbody><tr><td></td><td>")[1];
        String open_N = s.split("<")[0];
        // seats[1] and seats[2] feed the first table's names and seats[3] and seats[4] the second
        // table's, in the order the page lists them.
        String[] seats = s.split("</td><td></td></tr><tr><td>");
        String open_W = seats[1].split("<")[0];
        String openRest = seats[2].split("</table></td><td>")[1];
        String open_E = openRest.split("<")[0];
        String openSouthRest = openRest.split("</td><tr><td></td><td>")[1];
        String open_S = openSouthRest.split("<")[0];
        // The row after the first table's south name holds the two team names and then the second
        // table's north name.
        String teamRow = openSouthRest.split("</td></tr><tr><td>")[1];
        String open_team = teamRow.split("<")[0];
        String[] temp = teamRow.split("</td><td>");
        String closed_team = temp[1].split("<")[0];
        String closed_N = temp[2];
        String closed_W = seats[3].split("<")[0];
        String closedRest = seats[4].split("</table></td><td>")[1];
        String closed_E = closedRest.split("<")[0];
        String boardRest = closedRest.split("</td><tr><td></td><td>")[1];
        String closed_S = boardRest.split("<")[0];
        // Each listed team is scored against each match team, so spelling or case differences on
        // the page can still pick the right side.
        double open_HtSim = similarity(open_team, teamMatch.getHt());
        double closed_HtSim = similarity(closed_team, teamMatch.getHt());
        double open_VtSim = similarity(open_team, teamMatch.getVt());
        // How isHtOpen is chosen below. If the home name has the best single match, home is the
        // first listed team unless it matches the second one better. Otherwise the visitor
        // decides, and home is first unless the visitor matches the first listed team better.
        // Example: listed 'Lions' then 'Tigers', home 'lions', visitor 'Tiger'. Home scores 1.0
        // against the first, above 0.83, and matches the first better, so isHtOpen is true.
        double closed_VtSim = similarity(closed_team, teamMatch.getVt());
        // true when the home team is the first team listed in the team row
        boolean isHtOpen = !(Math.max(open_HtSim, closed_HtSim) > Math.max(open_VtSim, closed_VtSim) ? (closed_HtSim > open_HtSim) : (open_VtSim > closed_VtSim));
        // Each piece after the first follows one boardcell marker and describes one board, so
        // split.length - 1 is the board count.
        String[] split = boardRest.split("class='boardcell'");
        Map<String, Object> updateMap = new HashMap<>();
        for (int num = 1; num < split.length; num++) {
            String[] s2 = split[num].split("class='resultcell'");
            String[] temp2 = split[num].split("<span class='score thin'>");
            // For each board, the two resultcell pieces give the first and second table's contract
            // and link. The two score spans give the first and second listed team's IMPs.
            String board = split[num].split("class='boardno'>")[1].split("<")[0];
            String open_contract = s2[1].split(">")[2].split("<")[0];
            String open_link = s2[1].split("href='")[1].split("'>")[0];
            // The two NS score cells differ only by a semicolon in their style attribute; that is
            // how the first table's cell is told apart from the second's.
            String open_nsScore = split[num].split("<td style='text-align: right;'>")[1].split("<")[0];
            String team1_IMP = temp2[1].split("<")[0];
            String team2_IMP = temp2[2].split("<")[0];
            String closed_contract = s2[2].split(">")[2].split("<")[0];
            String closed_link = s2[2].split("href='")[1].split("'>")[0];
            String closed_nsScore = split[num].split("<td style='text-align: right'>")[1].split("<")[0];
            Map<String, Object> teamBoard = new HashMap<>();
            teamBoard.put("board", board);
            // Slot 1 of a stored board always holds the table where home sat NS, and slot 2 the
            // other table, whichever way isHtOpen falls.
            teamBoard.put("contract1", isHtOpen ? open_contract : closed_contract);
            teamBoard.put("link1", isHtOpen ? open_link : closed_link);
            teamBoard.put("score1", isHtOpen ? open_nsScore : closed_nsScore);
            teamBoard.put("htIMP", isHtOpen ? team1_IMP : team2_IMP);
            teamBoard.put("vtIMP", isHtOpen ? team2_IMP : team1_IMP);
            teamBoard.put("contract2", isHtOpen ? closed_contract : open_contract);
            teamBoard.put("link2", isHtOpen ? closed_link : open_link);
            teamBoard.put("score2", isHtOpen ? closed_nsScore : open_nsScore);
            // Boards are keyed by board number, so a re-import of the same match writes to the
            // same entries.
            updateMap.put("/teamBoards/" + matchId + "/" + board, teamBoard);
        }
        // Totals come from the row after the Total label. The first score span is the first listed
        // team's IMPs and the second is the other team's.
        String[] matchSplit = boardRest.split("<td style=\"text-align: right;\">Total</td>");
        int open_addIMP = Integer.parseInt(matchSplit[1].split("class=\"score thin\">")[1].split("<")[0]);
        int closed_addIMP = Integer.parseInt(matchSplit[1].split("class=\"score thin\">")[2].split("<")[0]);
        double open_addVP, closed_addVP;
        // VPs use this page's board count rather than BOARD_PER, with the same winner and loser
        // rule as the adjust dialog. Example: 16 boards and a 30-IMP margin give the winner about
        // 16.73 and the loser 20 minus that.
        int impDiff = open_addIMP - closed_addIMP;
        if (impDiff > 0) {
            open_addVP = calculateVP(split.length - 1, impDiff);
            closed_addVP = new BigDecimal(20 - open_addVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
        } else {
            closed_addVP = calculateVP(split.length - 1, impDiff * -1);
            open_addVP = new BigDecimal(20 - closed_addVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        String pathMatch = "/tournamentTMs/" + tourId + "/" + round + "/" + matchId;
        updateMap.put(pathMatch + "/table", teamMatch.getTable());
        updateMap.put(pathMatch + "/link", link);
        updateMap.put(pathMatch + "/htIMP", isHtOpen ? open_addIMP : closed_addIMP);
        updateMap.put(pathMatch + "/htVP", isHtOpen ? open_addVP : closed_addVP);
        // Home's NS seats come from the table where home sat NS and its EW seats from the other
        // table, which is why N/S and E/W pick opposite tables here.
        updateMap.put(pathMatch + "/htN", isHtOpen ? open_N : closed_N);
        updateMap.put(pathMatch + "/htS", isHtOpen ? open_S : closed_S);
        updateMap.put(pathMatch + "/htE", isHtOpen ? closed_E : open_E);
        updateMap.put(pathMatch + "/htW", isHtOpen ? closed_W : open_W);
        updateMap.put(pathMatch + "/vtIMP", isHtOpen ? closed_addIMP : open_addIMP);
        updateMap.put(pathMatch + "/vtVP", isHtOpen ? closed_addVP: open_addVP);
        updateMap.put(pathMatch + "/vtN", isHtOpen ? closed_N : open_N);
        updateMap.put(pathMatch + "/vtS", isHtOpen ? closed_S : open_S);
        updateMap.put(pathMatch + "/vtE", isHtOpen ? open_E : closed_E);
        updateMap.put(pathMatch + "/vtW", isHtOpen ? open_W : closed_W);
        // Each teamScore entry stores that team's own VP, with impWe and impThey seen from its own
        // side.
        String scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
        updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
        updateMap.put(scoreBranch + "/vp", isHtOpen ? open_addVP : closed_addVP);
        updateMap.put(scoreBranch + "/impWe", isHtOpen ? open_addIMP : closed_addIMP);
        updateMap.put(scoreBranch + "/impThey", isHtOpen ? closed_addIMP : open_addIMP);
        scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
        updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
        updateMap.put(scoreBranch + "/vp", isHtOpen ? closed_addVP : open_addVP);
        updateMap.put(scoreBranch + "/impWe", isHtOpen ? closed_addIMP : open_addIMP);
        updateMap.put(scoreBranch + "/impThey", isHtOpen ? open_addIMP : closed_addIMP);
        // The second write carries the rebuilt totals. Only after it succeeds is the timestamp
        // updated and the edit and link dialogs closed.
        databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                progressDialog.dismiss();
                Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
            } else {
                updateMap.clear();
                sumTeamVP(teamMatch.getHtId(), updateMap, map -> sumTeamVP(teamMatch.getVtId(), map, map2 -> databaseReference.updateChildren(map2).addOnCompleteListener(task2 -> {
                    progressDialog.dismiss();
                    if (!task2.isSuccessful())
                        Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
                    else {
                        lastUpdate();
                        if (dialogEdit != null)
                            dialogEdit.dismiss();
                        if (dialogInputLink != null)
                            dialogInputLink.dismiss();
                    }
                })));
            }
        });
    }

    /**
     * Returns the longer length minus the edit distance, divided by the longer length, giving a
     * value from 0 to 1. Two empty strings give 1.0. Example: "Team A" and "team b" differ by one
     * edit after lowercasing, so the result is (6 - 1) / 6, about 0.83.
     */
    public double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) {
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0;
        }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Case-insensitive Levenshtein distance kept in one reused row. costs[j] holds the distance to
     * the first j characters of s2, and lastValue carries the value just computed for the current
     * row. Example: "kitten" and "sitting" give 3.
     */
    public int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();

        // The row has s2.length()+1 cells. The i == 0 pass fills it with 0 to n, the cost of
        // building each prefix of s2 from an empty string.
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0) {
                    costs[j] = j;
                } else if (j > 0) {
                    // A matching character carries the diagonal value over unchanged. Otherwise
                    // the result is the cheapest of substitution (the diagonal), insertion
                    // (lastValue) and deletion (costs[j]), plus one.
                    int newValue = costs[j - 1];
                    if (s1.charAt(i - 1) != s2.charAt(j - 1)) {
                        newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                    }
                    costs[j - 1] = lastValue;
                    lastValue = newValue;
                }
            }
            // The last cell is written after the inner loop because each step stores its value one
            // column behind.
            if (i > 0) {
                costs[s2.length()] = lastValue;
            }
        }
        return costs[s2.length()];
    }

    /**
     * Maps an IMP margin to the winner's VPs on a 20-point scale, from 10.00 for a tie up to
     * 20.00. PTS, in hundredths, is built from convert for margins 0 to tableSize-1, capped at
     * 2000, smoothed, then looked up; margins past the table give 20. Example: 16 boards give
     * scale 60 and 62 entries. PTS[0] is 1000, or 10.00, and a 30-IMP margin starts at 1673, about
     * 16.73, before smoothing.
     */
    public double calculateVP(int numBoard, int impDiff) {
        double scale = 15 * Math.sqrt(numBoard);
        final int INFINITY = 2000;
        // The last index, (int) scale + 1, lies past scale, where convert already exceeds the 2000
        // cap, so the table ends at 20.00.
        int tableSize = (int) scale + 2;
        int[] PTS = new int[tableSize];
        for (int i = 0; i < tableSize; i++) {
            PTS[i] = Math.min(INFINITY, convert(i, scale));
        }
        boolean anotherIteration;
        // Repeats until nothing changes. An entry is raised by one whenever the step up to the
        // next entry is larger than the step from the one before, so the steps never grow as the
        // margin grows and no entry goes above its successor.
        do {
            anotherIteration = false;
            for (int i = 1; i < tableSize - 1; i++) {
                int x = PTS[i + 1], y = PTS[i], z = PTS[i - 1];
                if (x - y > y - z) {
                    y++;
                    PTS[i] = y;
                    anotherIteration = true;
                }
            }
        } while (anotherIteration);
        // PTS is in hundredths, so dividing by 100 and rounding to 2 places gives the VP value.
        return impDiff > tableSize - 1 ? 20 : BigDecimal.valueOf(PTS[impDiff] / 100.0).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The curve behind the VP table. It is 1000 at x = 0, 2000 after truncation when x equals
     * scale, and rises toward about 2309 beyond that, which calculateVP caps. The +0.5 before the
     * int cast makes the truncation round to the nearest integer.
     */
    public int convert(int x, double scale) {
        double phi = (Math.sqrt(5) - 1) / 2;
        double y = (1 - Math.pow(phi, x*3 / scale)) * 1000 / (1 - phi*phi*phi) + 1000.5;
        return (int) y;
    }

    /**
     * Swaps the two sides' results. IMPs and VPs trade places in the match and in both teamScore
     * entries, and seat names trade places only when a results link is stored. swapBoard flips
     * each stored board's IMPs. The writes go out in two batches, and the second also holds the
     * rebuilt totals.
     */
    public void swapResult(TeamMatch teamMatch) {
        Map<String, Object> updateMap = new HashMap<>();
        String matchBranch = "/tournamentTMs/" + tourId + "/" + round + "/" + teamMatch.getId();
        updateMap.put(matchBranch + "/table", teamMatch.getTable());
        updateMap.put(matchBranch + "/htIMP", teamMatch.getVtIMP());
        updateMap.put(matchBranch + "/htVP", teamMatch.getVtVP());
        updateMap.put(matchBranch + "/vtIMP", teamMatch.getHtIMP());
        updateMap.put(matchBranch + "/vtVP", teamMatch.getHtVP());
        if (teamMatch.getLink() != null && !teamMatch.getLink().equals("")) {
            updateMap.put(matchBranch + "/htN", teamMatch.getVtN());
            updateMap.put(matchBranch + "/htS", teamMatch.getVtS());
            updateMap.put(matchBranch + "/htE", teamMatch.getVtE());
            updateMap.put(matchBranch + "/htW", teamMatch.getVtW());
            updateMap.put(matchBranch + "/vtN", teamMatch.getHtN());
            updateMap.put(matchBranch + "/vtS", teamMatch.getHtS());
            updateMap.put(matchBranch + "/vtE", teamMatch.getHtE());
            updateMap.put(matchBranch + "/vtW", teamMatch.getHtW());
        }
        // The teamScore entries are rebuilt from the unswapped values read off teamMatch, so each
        // team receives what the other side had.
        String scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getHtId() + "/" + round;
        updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
        updateMap.put(scoreBranch + "/vp", teamMatch.getVtVP());
        updateMap.put(scoreBranch + "/impWe", teamMatch.getVtIMP());
        updateMap.put(scoreBranch + "/impThey", teamMatch.getHtIMP());
        scoreBranch = "/teamScore/" + tourId + "/" + teamMatch.getVtId() + "/" + round;
        updateMap.put(scoreBranch + "/idTeamMatch", teamMatch.getId());
        updateMap.put(scoreBranch + "/vp", teamMatch.getHtVP());
        updateMap.put(scoreBranch + "/impWe", teamMatch.getHtIMP());
        updateMap.put(scoreBranch + "/impThey", teamMatch.getVtIMP());
        databaseReference.updateChildren(updateMap).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                progressDialog.dismiss();
                Toast.makeText(context, "Team Match Update Failed", Toast.LENGTH_SHORT).show();
            } else {
                updateMap.clear();
                // Totals for both teams and the flipped board IMPs collect into one map before the
                // second write, and the timestamp is set only if that write succeeds.
                sumTeamVP(teamMatch.getHtId(), updateMap, map -> sumTeamVP(teamMatch.getVtId(), map, map2 -> swapBoard(teamMatch, map2, map3 -> databaseReference.updateChildren(map3).addOnCompleteListener(task2 -> {
                    progressDialog.dismiss();
                    if (!task2.isSuccessful())
                        Toast.makeText(context, "Calculating VP Failed", Toast.LENGTH_SHORT).show();
                    else
                        lastUpdate();
                }))));
            }
        });
    }

    /**
     * Reads each stored board of the match and adds entries to the given map that exchange htIMP
     * and vtIMP, then passes the map on. Contracts, links and scores are left as they are.
     */
    public void swapBoard(TeamMatch teamMatch, Map<String, Object> updateMap, ObjectCallback<Map<String, Object>> callback) {
        databaseReference.child("teamBoards").child(teamMatch.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    TeamBoard teamBoard = ds.getValue(TeamBoard.class);
                    updateMap.put("/teamBoards/" + teamMatch.getId() + "/" + ds.getKey() + "/htIMP", teamBoard.getVtIMP());
                    updateMap.put("/teamBoards/" + teamMatch.getId() + "/" + ds.getKey() + "/vtIMP", teamBoard.getHtIMP());
                }
                callback.onCallback(updateMap);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Rebuilds a team's running totals. It reads the team's teamScore rounds, orders them by round
     * number, writes cumulative totalVp, totalImpWe and totalImpThey for each round into the given
     * map, then passes the map on. A bye id passes the map through unchanged. Example: VPs of 12.5
     * and 15.37 in rounds 1 and 2 give totalVp 12.5 and then 27.87.
     */
    public void sumTeamVP(String teamId, Map<String, Object> updateMap, ObjectCallback<Map<String, Object>> callback) {
        if (teamId.equals("bye")) {
            callback.onCallback(updateMap);
            return;
        }
        databaseReference.child("teamScore").child(tourId).child(teamId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d("SUM_VP", teamId);
                List<TeamScore> teamScoreList = new ArrayList<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Only children whose key contains "Round " are treated as rounds; other keys
                    // under the team are ignored.
                    if (ds.getKey().contains("Round ")) {
                        TeamScore teamScore = ds.getValue(TeamScore.class);
                        teamScore.setRound(ds.getKey());
                        teamScoreList.add(teamScore);
                    }
                }
                // Sorted numerically, so "Round 10" comes after "Round 9" rather than after "Round
                // 1" as string order would put it.
                Collections.sort(teamScoreList, new Comparator<TeamScore>() {
                    @Override
                    public int compare(TeamScore teamScore, TeamScore t1) {
                        return Integer.compare(Integer.parseInt(teamScore.getRound().replace("Round ", "")), Integer.parseInt(t1.getRound().replace("Round ", "")));
                    }
                });
                double totalVP = 0;
                int totalImpWe = 0, totalImpThey = 0;
                for (TeamScore teamScore : teamScoreList) {
                    double round_vp = teamScore.getVp();
                    double round_impWe = teamScore.getImpWe();
                    double round_impThey = teamScore.getImpThey();
                    totalVP += round_vp;
                    totalImpWe += round_impWe;
                    totalImpThey += round_impThey;
                    // The running VP is rounded to 2 places after each round so stored totals keep
                    // two decimals. The IMP totals are ints, so each compound += truncates that
                    // round's double value to an int.
                    totalVP = new BigDecimal(totalVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    String scoreBranch = "/teamScore/" + tourId + "/" + teamId + "/" + teamScore.getRound();
                    updateMap.put(scoreBranch + "/totalVp", totalVP);
                    updateMap.put(scoreBranch + "/totalImpWe", totalImpWe);
                    updateMap.put(scoreBranch + "/totalImpThey", totalImpThey);
                }
                callback.onCallback(updateMap);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Stamps the tournament with the local time in the default locale and time zone, formatted as
     * yyyy/MM/dd HH:mm. It is called after successful match or score changes.
     */
    public void lastUpdate() {
        String currDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(currDate);
    }

    /**
     * Looks up the row's views once per inflated row, so each rebinding reuses them without
     * further lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTable, tvHt, tvVt, tvVs, tvDesc;
        private final Button btnLink, btnLineUp;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTable = itemView.findViewById(R.id.tvTable);
            tvHt = itemView.findViewById(R.id.tvHt);
            tvVt = itemView.findViewById(R.id.tvVt);
            tvVs = itemView.findViewById(R.id.tvVS);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            btnLink = itemView.findViewById(R.id.btnInputLink);
            btnLineUp = itemView.findViewById(R.id.btnLineUp);
        }
    }
}
