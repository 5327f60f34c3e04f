/*
 * Lets a director change one tournament's display switches and run four actions on it: rescore,
 * duplicate, restart or delete. The tournament is picked by the "ID" intent extra, and its id is
 * the key used under every top-level Firebase Realtime Database node the fragment touches. Switch
 * values are read once into the preferences, and user changes go to the database through
 * DataStore. Restart and delete run as a chain of single reads, each started from the previous
 * callback. deleteDevices leads to resetPairs and then restartTournament, or to deletePairs,
 * deleteDirector and then deleteTournament, and both chains end by finishing the activity.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.CalculatorButler;
import com.cylatra.abdur.bridgepocket.object.CalculatorIMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorVP;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PairTourSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_tour_setting);

        SettingsFragment settingsFragment = new SettingsFragment();

        // Replaces rather than adds the fragment into the R.id.settings container, so the layout
        // holds only the one settings fragment that onCreate makes.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment).commit();

        ActionBar bar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the up arrow is then
        // not shown and onOptionsItemSelected never sees the home id.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the up arrow; finishing returns to whatever screen started this
        // one.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts as the click listener for the four action preferences, while the switch preferences
     * save through DataStore.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        /**
         * Database root, taken once in onCreatePreferences and shared by every read and write
         * below.
         */
        private DatabaseReference databaseReference;
        /**
         * Tournament id from the host's "ID" extra; each path below has this id as a child key,
         * and restart and delete also use it inside the key "swiss_" + id.
         */
        private String tourId;
        private DataStore dataStore;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pair_tour_settings, rootKey);

            databaseReference = FirebaseDatabase.getInstance().getReference();
            tourId = getActivity().getIntent().getStringExtra("ID");

            Preference recalculateScore = findPreference("tourRecalculateScore");
            Preference duplicate = findPreference("tourDuplicate");
            Preference restart = findPreference("tourRestart");
            Preference delete = findPreference("tourDelete");
            recalculateScore.setOnPreferenceClickListener(this);
            duplicate.setOnPreferenceClickListener(this);
            restart.setOnPreferenceClickListener(this);
            delete.setOnPreferenceClickListener(this);

            // The data store is installed before the switches are filled in, so a switch the user
            // flips writes through DataStore.putBoolean and not to the default shared preferences.
            dataStore = new DataStore(tourId);
            getPreferenceManager().setPreferenceDataStore(dataStore);
            loadTourSettings();


        }
        public void loadTourSettings(){
            // A single read, so switches are filled once and do not follow later changes made
            // elsewhere.
            databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing node counts as on for showOnStream, showMP and showRank, but as
                    // off for miniBridge. A stored value is turned into text and parsed, so only
                    // "true", in any case, gives on: a stored true gives checked, and a missing
                    // showMP node also gives checked.
                    boolean showOnStream = !snapshot.child("showOnStream").exists() || Boolean.parseBoolean(snapshot.child("showOnStream").getValue().toString());
                    boolean showMP = !snapshot.child("showMP").exists() || Boolean.parseBoolean(snapshot.child("showMP").getValue().toString());
                    boolean showRank = !snapshot.child("showRank").exists() || Boolean.parseBoolean(snapshot.child("showRank").getValue().toString());
                    boolean miniBridge = snapshot.child("miniBridge").exists() && Boolean.parseBoolean(snapshot.child("miniBridge").getValue().toString());

                    SwitchPreference tourShowOnStream = findPreference("showOnStream");
                    tourShowOnStream.setChecked(showOnStream);

                    SwitchPreference tourShowMP = findPreference("showMP");
                    tourShowMP.setChecked(showMP);

                    SwitchPreference tourShowRank = findPreference("showRank");
                    tourShowRank.setChecked(showRank);

                    SwitchPreference tourMiniBridge = findPreference("miniBridge");
                    tourMiniBridge.setChecked(miniBridge);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Dispatches on the preference key. Restart and delete share one chain and differ only
            // in the key that is passed on.
            switch (preference.getKey()) {
                case "tourRecalculateScore":
                    // The dialog is created empty, and its custom view is attached at setView just
                    // before show.
                    AlertDialog d = new AlertDialog.Builder(getContext()).create();

                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View dialogView = inflater.inflate(R.layout.dialog_select_scoring, null);
                    Spinner scoringSpin = dialogView.findViewById(R.id.spinScoring);
                    Button submit = dialogView.findViewById(R.id.btnSubmit);

                    // The list is both the spinner's data and the lookup at the submit click, so
                    // position 0 maps back to "Matchpoints", 1 to "IMPs" and 2 to "VPs". Those
                    // same strings are the cases that loadBoards switches on.
                    List<String> scoringTypes = new ArrayList<>();
                    scoringTypes.add("Matchpoints");
                    scoringTypes.add("IMPs");
                    scoringTypes.add("VPs");

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, scoringTypes);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    scoringSpin.setAdapter(dataAdapter);

                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String chosenScoring = scoringTypes.get(scoringSpin.getSelectedItemPosition());
                            // The dialog is closed first, and the rescoring then runs through
                            // asynchronous reads with no further UI here.
                            d.dismiss();
                            recalculateScore(chosenScoring);
                        }
                    });

                    d.setView(dialogView);
                    d.show();
                    break;
                case "tourDuplicate":

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Duplicate the Tournament?")
                            .setMessage("All score, and movement will be duplicated in a new tournament")

                            .setPositiveButton("Duplicate", (dialog, which) -> {
                                // Starts the search for a free copy id at copy number 1.
                                duplicateTournament(preference.getKey());
                            })
                            .setNegativeButton(R.string.cancel, null).show();

                    break;

                case "tourRestart":
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Restart the Tournament?")
                            .setMessage("All score, movement, and settings will be reset")

                            .setPositiveButton("Restart", (dialog, which) -> {
                                // The key "tourRestart" makes deleteDevices take the reset branch
                                // once the table links are cleared.
                                deleteDevices(preference.getKey());
                            })
                            .setNegativeButton(R.string.cancel, null).show();

                    break;

                case "tourDelete":
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete this Tournament?")
                            .setMessage("Are you sure you want to delete this tournament?")

                            .setPositiveButton("Delete", (dialog, which) -> {
                                // The key "tourDelete" makes deleteDevices take the delete branch.
                                deleteDevices(preference.getKey());
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                    break;

                default:
                    break;
            }

            return false;
        }

        /**
         * First step of both restart and delete. It must read the table node before
         * restartTournament or deleteTournament removes it, because the device ids and QR codes
         * are only found there. For each table it removes the device's node and clears only tourId
         * and tableNum under its QR node, leaving any other children of that QR node in place.
         */
        public void deleteDevices(final String id) {
            databaseReference.child("table").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        // Each child is mapped to Table; a child that maps to null is skipped.
                        Table table = data.getValue(Table.class);
                        if (table != null) {
                            if (table.getDeviceId() != null) {
                                databaseReference.child("device").child(table.getDeviceId()).removeValue();
                            }
                            if (table.getTableQR() != null) {
                                databaseReference.child("tableQR").child(table.getTableQR()).child("tourId").removeValue();
                                databaseReference.child("tableQR").child(table.getTableQR()).child("tableNum").removeValue();
                            }
                        }
                    }
                    // Only "tourRestart" and "tourDelete" reach here, so any key other than
                    // "tourRestart" deletes.
                    if (id.equals("tourRestart")) {
                        resetPairs();
                    } else {
                        deletePairs();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * Keeps each pair but strips its results. In updateChildren a null value deletes that
         * child, so the ten listed fields go and the rest of the pair node, such as user1 and
         * user2, stays.
         */
        public void resetPairs() {
            databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Map<String, Object> pairUpdates = new HashMap<>();
                    pairUpdates.put("MP", null);
                    pairUpdates.put("MPs", null);
                    pairUpdates.put("maxMP", null);
                    pairUpdates.put("maxMPs", null);
                    pairUpdates.put("IMP", null);
                    pairUpdates.put("IMPs", null);
                    pairUpdates.put("played", null);
                    pairUpdates.put("percentage", null);
                    pairUpdates.put("rank", null);
                    pairUpdates.put("pairNum", null);
                    // One multi-path update per pair key, all with the same map.
                    for (DataSnapshot data : snapshot.getChildren()) {
                        databaseReference.child("pairs").child(tourId).child(data.getKey()).updateChildren(pairUpdates);
                    }
                    // Runs once after the loop is issued, without waiting for the updates to
                    // finish; with no pairs it still restarts.
                    restartTournament();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * Removes the tournament from the tournament list of each pair's user1 and user2, where
         * present. It must read the pairs before deleteTournament removes that node, because the
         * user ids live only there.
         */
        public void deletePairs() {
            databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        if (data.child("user1").getValue() != null) {
                            String uid = data.child("user1").getValue().toString();
                            databaseReference.child("users").child(uid).child("tournaments").child(tourId).removeValue();
                        }
                        if (data.child("user2").getValue() != null) {
                            String uid = data.child("user2").getValue().toString();
                            databaseReference.child("users").child(uid).child("tournaments").child(tourId).removeValue();
                        }
                    }
                    deleteDirector();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * The director uids are the keys of the tournament's directors map, so this read must come
         * before deleteTournament.
         */
        public void deleteDirector() {
            databaseReference.child("tournaments").child(tourId).child("directors").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot director : snapshot.getChildren()) {
                        databaseReference.child("users").child(director.getKey()).child("tournaments").child(tourId).removeValue();
                    }
                    deleteTournament();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * Rescoring reads the tournament first, because the movement decides how scores are laid
         * out. If the tournament or its movement is missing, nothing is recalculated and the
         * scoring field is left as it was.
         */
        private void recalculateScore(String scoring) {
            databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Tournament currentTournament = snapshot.getValue(Tournament.class);
                    if(currentTournament == null || currentTournament.getMovement() == null) return;

                    // Swiss movements keep scores per round, so boards are loaded for rounds "1"
                    // to maxRound; all other movements load once with a null round. For example,
                    // maxRound "3" makes three calls with rounds "1", "2" and "3".
                    if (currentTournament.getMovement().contains("swiss_")) {
                        // maxRound is stored as a string and is parsed again on each loop test; a
                        // value that is not a number throws NumberFormatException here.
                        for (int i = 0; i < Integer.parseInt(currentTournament.getMaxRound()); i++) {
                            loadBoards(String.valueOf(i + 1), scoring, currentTournament.getMovement(),currentTournament.getDropAmount());
                        }
                    } else {
                        loadBoards(null, scoring, currentTournament.getMovement(),currentTournament.getDropAmount());
                    }
                    // The new scoring name is written right after the board reads are issued, not
                    // after the calculators finish.
                    databaseReference.child("tournaments").child(tourId).child("scoring").setValue(scoring);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * The score path matches the layout chosen in recalculateScore. For tourId "t1" and round
         * "2" a swiss movement reads scores/t1/2, and any other movement reads scores/t1.
         */
        private void loadBoards(String round, String scoring, String movement, long dropAmount) {
            String path = movement.contains("swiss_") ? tourId + "/" + round : tourId;
            databaseReference.child("scores").child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each child key is a board number, and one new calculator is built per board.
                    // Only the VP and Butler calculators take dropAmount, and a scoring name that
                    // matches no case recalculates nothing.
                    for (DataSnapshot data : snapshot.getChildren()) {
                        String boardNum = data.getKey();
                        switch (scoring) {
                            case "Matchpoints":
                                new CalculatorMP(tourId).calculateBoard(movement, round, boardNum,getContext(), null);
                                break;
                            case "IMPs":
                                new CalculatorIMP(tourId).calculateBoard(movement, round, boardNum,getContext(), null);
                                break;
                            case "VPs":
                                new CalculatorVP(tourId).calculateBoard(movement, round, boardNum,dropAmount,getContext(), null);
                                break;
                            case "Butler":
                                new CalculatorButler(tourId).calculateBoard(movement, round, boardNum, dropAmount,getContext(),null);
                                break;
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * The key is carried through the id search unchanged.
         */
        private void duplicateTournament(String key) {
            duplicateTournament(key, 1);
        }

        /**
         * The first copy of "t1" is "--dup--t1". When that id is taken, the first free one of
         * "--dup2--t1", "--dup3--t1" and so on is used, so a later duplicate never writes over an
         * earlier one.
         */
        private void duplicateTournament(String key, int copy) {
            String newTourId = (copy == 1 ? "--dup--" : "--dup" + copy + "--") + tourId;
            databaseReference.child("tournaments").child(newTourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each taken id costs one more read before any copying starts, with the copy
                    // number raised by one each time.
                    if (snapshot.exists()) {
                        duplicateTournament(key, copy + 1);
                    } else {
                        // Copying starts only once a read finds no tournament node at the
                        // candidate id.
                        copyTournament(newTourId);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * Copies every node of the tournament under newTourId through seven independent reads,
         * whose completion order is not fixed.
         */
        private void copyTournament(String newTourId) {
            //Duplicate pairs
            databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The raw subtree is written as plain values; if the source node is absent,
                    // getValue is null and setValue(null) leaves the new path empty.
                    databaseReference.child("pairs").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate pair nums
            databaseReference.child("pairNum").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    databaseReference.child("pairNum").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate scores
            databaseReference.child("scores").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    databaseReference.child("scores").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate pair boards
            databaseReference.child("pairBoards").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    databaseReference.child("pairBoards").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate swiss pair scores
            databaseReference.child("swissPairScores").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    databaseReference.child("swissPairScores").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate table
            databaseReference.child("table").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    databaseReference.child("table").child(newTourId).setValue(snapshot.getValue());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

            //Duplicate tournament
            databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The copy goes ahead only if the node maps to Tournament, but the raw
                    // snapshot is written, so fields that Tournament does not model are copied
                    // too.
                    Tournament currentTournament = snapshot.getValue(Tournament.class);
                    if (currentTournament == null) return;
                    databaseReference.child("tournaments").child(newTourId).setValue(snapshot.getValue());

                    String name = "Duplicate of " + currentTournament.getName();
                    // Overwrites the copied name, so "Club Night" becomes "Duplicate of Club
                    // Night".
                    databaseReference.child("tournaments").child(newTourId).child("name").setValue(name);
                    // Lists the copy among the signed-in user's tournaments with the value
                    // "director".
                    databaseReference.child("users").child(FirebaseAuth.getInstance().getUid()).child("tournaments").child(newTourId).setValue("director");

                    // Opens the director screen for the copy and finishes this one, so the back
                    // button does not return to the old tournament's settings.
                    Intent intent = new Intent(getContext(), PairDirectorActivity.class);
                    intent.putExtra("ID", newTourId);
                    startActivity(intent);
                    ((Activity) getContext()).finish();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * Last step of a restart. It clears the run data for the tournament but keeps its pairs
         * (already stripped by resetPairs), its name, its directors and its display switches. It
         * sets status to "Preparing.." and drops the movement, scoring and round fields, so they
         * must be chosen again.
         */
        public void restartTournament() {
            databaseReference.child("notifications").child(tourId).removeValue();
            databaseReference.child("pairNum").child(tourId).removeValue();
            databaseReference.child("scores").child(tourId).removeValue();
            databaseReference.child("pairBoards").child(tourId).removeValue();
            databaseReference.child("swissPairScores").child(tourId).removeValue();
            databaseReference.child("table").child(tourId).removeValue();
            databaseReference.child("tournaments").child(tourId).child("status").setValue("Preparing..");
            databaseReference.child("tournaments").child(tourId).child("boardPer").removeValue();
            databaseReference.child("tournaments").child(tourId).child("currentRound").removeValue();
            databaseReference.child("tournaments").child(tourId).child("lowestBoard").removeValue();
            databaseReference.child("tournaments").child(tourId).child("maxRound").removeValue();
            databaseReference.child("tournaments").child(tourId).child("movement").removeValue();
            databaseReference.child("tournaments").child(tourId).child("scoring").removeValue();
            databaseReference.child("tournaments").child(tourId).child("dropAmount").removeValue();
            // The movement node keyed "swiss_" plus the id is removed whether or not this
            // tournament used one.
            databaseReference.child("movements").child("swiss_" + tourId).removeValue();
            // Finishes right after the removals are issued; they are not awaited.
            getActivity().finish();

        }

        /**
         * Last step of a delete, reached only after users and directors were unlinked from the
         * data these removals erase. It also drops the stream listing that DataStore adds for
         * showOnStream.
         */
        public void deleteTournament() {
            databaseReference.child("pairs").child(tourId).removeValue();
            databaseReference.child("notifications").child(tourId).removeValue();
            databaseReference.child("pairNum").child(tourId).removeValue();
            databaseReference.child("scores").child(tourId).removeValue();
            databaseReference.child("pairBoards").child(tourId).removeValue();
            databaseReference.child("swissPairScores").child(tourId).removeValue();
            databaseReference.child("table").child(tourId).removeValue();
            databaseReference.child("tournaments").child(tourId).removeValue();
            databaseReference.child("movements").child("swiss_" + tourId).removeValue();
            databaseReference.child("tournamentOnStream").child(tourId).removeValue();
            getActivity().finish();
        }

    }

    /**
     * Only putBoolean is overridden, so reads fall back to PreferenceDataStore's default, which
     * returns the given default value. This is why loadTourSettings sets each switch from the
     * database by hand.
     */
    public static class DataStore extends PreferenceDataStore {
        private String tourId;
        public DataStore(String s){
            tourId = s;
        }

        @Override
        public void putBoolean(@NonNull String key, boolean value) {
            // Takes the root reference on each call instead of keeping one.
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
            // Keys other than these four switches are ignored, so they are not stored anywhere.
            switch (key){
                case "showOnStream":
                    databaseReference.child("tournaments").child(tourId).child("showOnStream").setValue(value);
                    // Turning the switch on lists the tournament under tournamentOnStream and
                    // stamps lastUpdate with local time as "yyyy/MM/dd HH:mm"; at 2:05 pm the time
                    // part is "14:05".
                    if(value){
                        databaseReference.child("tournamentOnStream").child(tourId).setValue(value);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                        String currentDate = sdf.format(new Date());
                        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(currentDate);
                    }else{
                        // Turning the switch off only removes the listing; the last lastUpdate
                        // stamp stays.
                        databaseReference.child("tournamentOnStream").child(tourId).removeValue();
                    }
                    break;
                case "showMP":
                    databaseReference.child("tournaments").child(tourId).child("showMP").setValue(value);
                    break;
                case "showRank":
                    databaseReference.child("tournaments").child(tourId).child("showRank").setValue(value);
                    break;
                case "miniBridge":
                    databaseReference.child("tournaments").child(tourId).child("miniBridge").setValue(value);
                    break;
            }
        }
    }
}
