/*
 * Hosts the settings screen for one tournament, given by the ID extra: a preference fragment shows
 * switches plus restart and delete actions. Switch values are read once from the tournament node
 * when the fragment is built, and every toggle goes through a preference data store that writes
 * straight to the database instead of local preferences. Restart and delete each ask for
 * confirmation first. Delete runs as a chain of single reads, so user links are removed while the
 * nodes that list them still exist. Both actions close the activity when their writes are issued.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TeamTourSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_tour_setting);
        SettingsFragment sts = new SettingsFragment();
        // The fragment fills the settings container of the layout.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, sts).commit();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) { //this is the ID for the home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts on one tournament, whose id comes from the host activity's intent.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        private DatabaseReference databaseReference;
        private String tourId;
        private DataStore dataStore;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.team_tour_settings, rootKey);
            databaseReference = FirebaseDatabase.getInstance().getReference();
            tourId = getActivity().getIntent().getStringExtra("ID");

            findPreference("tourRestart").setOnPreferenceClickListener(this);
            findPreference("tourDelete").setOnPreferenceClickListener(this);

            // Setting the data store here makes every switch toggle call DataStore.putBoolean
            // rather than writing to shared preferences.
            dataStore = new DataStore(tourId);
            getPreferenceManager().setPreferenceDataStore(dataStore);

            loadTourSettings();
        }

        public void loadTourSettings(){
            databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Missing fields fall back to fixed defaults: the three display switches count
                    // as on, and the five lineup, link, Butler and mini-bridge switches count as
                    // off. Stored values are parsed from their string form, so only "true" in any
                    // letter case reads as on.
                    boolean showOnStream = !snapshot.child("showOnStream").exists() ||
                            Boolean.parseBoolean(snapshot.child("showOnStream").getValue().toString());
                    boolean showVp = !snapshot.child("showCurrRoundImpVp").exists() ||
                            Boolean.parseBoolean(snapshot.child("showCurrRoundImpVp").getValue().toString());
                    boolean showBoards = !snapshot.child("showCurrRoundBoards").exists() ||
                            Boolean.parseBoolean(snapshot.child("showCurrRoundBoards").getValue().toString());
                    boolean peak = snapshot.child("allowPeakLineup").exists() &&
                            Boolean.parseBoolean(snapshot.child("allowPeakLineup").getValue().toString());
                    boolean swap = snapshot.child("allowEditLineup").exists() &&
                            Boolean.parseBoolean(snapshot.child("allowEditLineup").getValue().toString());
                    boolean allowLinkBBO = snapshot.child("allowInputLinkBBO").exists() &&
                            Boolean.parseBoolean(snapshot.child("allowInputLinkBBO").getValue().toString());
                    boolean butler = snapshot.child("activateButler").exists() &&
                            Boolean.parseBoolean(snapshot.child("activateButler").getValue().toString());
                    boolean miniB = snapshot.child("miniBridge").exists() &&
                            Boolean.parseBoolean(snapshot.child("miniBridge").getValue().toString());

                    ((SwitchPreference) findPreference("showOnStream")).setChecked(showOnStream);
                    ((SwitchPreference) findPreference("showCurrRoundImpVp")).setChecked(showVp);
                    ((SwitchPreference) findPreference("showCurrRoundBoards")).setChecked(showBoards);
                    ((SwitchPreference) findPreference("allowPeakLineup")).setChecked(peak);
                    ((SwitchPreference) findPreference("allowEditLineup")).setChecked(swap);
                    ((SwitchPreference) findPreference("allowInputLinkBBO")).setChecked(allowLinkBBO);
                    ((SwitchPreference) findPreference("activateButler")).setChecked(butler);
                    ((SwitchPreference) findPreference("miniBridge")).setChecked(miniB);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) { }
            });
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Both actions only open a confirmation dialog; the database work starts from the
            // positive button.
            switch (preference.getKey()){
                case "tourRestart":
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Restart the Tournament?")
                            .setMessage("All score, movement, and settings will be reset")
                            .setPositiveButton("Restart", (di, i) -> {
                                restartTournament();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;

                case "tourDelete":
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Delete this Tournament?")
                            .setMessage("Are you sure you want to delete this tournament?")
                            .setPositiveButton("Delete", (di, i) -> {
                                deletePlayers();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
            }
            // Returning false leaves the preference to continue its default click handling.
            return false;
        }

        /**
         * First step of deletion: removes the tournament entry under each player's user node for
         * every team, then continues to deleteDirector. The teams node must still exist here
         * because it is the only source of the player ids. A read failure shows the error and
         * stops the chain, so nothing further is deleted.
         */
        public void deletePlayers() {
            databaseReference.child("teams").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot dss : snapshot.getChildren()) {
                        for (DataSnapshot dss2 : dss.child("players").getChildren()) {
                            String uid = dss2.getKey();
                            if (uid != null) {
                                databaseReference.child("users").child(uid).child("tournaments").child(tourId).removeValue();
                            }
                        }
                    }
                    deleteDirector();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Second step: clears the tournament entry from each director's user node, taken from the
         * tournament's directors list, before deleteTournament removes that list along with the
         * tournament.
         */
        public void deleteDirector() {
            databaseReference.child("tournaments").child(tourId).child("directors").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for (DataSnapshot dss : snapshot.getChildren()){
                        String uid = dss.getKey();
                        if (uid != null) {
                            databaseReference.child("users").child(uid).child("tournaments").child(tourId).removeValue();
                        }
                    }
                    deleteTournament();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Clears the per-round data (notifications, matches, scores, boards) and the round setup
         * fields, and sets status to "Preparing.."; teams, directors, user links and the switch
         * fields on the tournament node are not touched.
         */
        public void restartTournament() {
            databaseReference.child("notifications").child(tourId).removeValue();
            databaseReference.child("tournamentTMs").child(tourId).removeValue();
            databaseReference.child("teamScore").child(tourId).removeValue();
            databaseReference.child("teamBoards").child(tourId).removeValue();
            databaseReference.child("tournaments").child(tourId).child("status").setValue("Preparing..");
            databaseReference.child("tournaments").child(tourId).child("boardPer").removeValue();
            databaseReference.child("tournaments").child(tourId).child("currentRound").removeValue();
            databaseReference.child("tournaments").child(tourId).child("maxRound").removeValue();
            getActivity().finish();
        }

        /**
         * Final step: removes every tournament-keyed node, including the stream index; the
         * activity closes without waiting for these writes to complete.
         */
        public void deleteTournament(){
            databaseReference.child("teams").child(tourId).removeValue();
            databaseReference.child("tournamentTMs").child(tourId).removeValue();
            databaseReference.child("teamScore").child(tourId).removeValue();
            databaseReference.child("teamBoards").child(tourId).removeValue();
            databaseReference.child("tournaments").child(tourId).removeValue();
            databaseReference.child("tournamentOnStream").child(tourId).removeValue();
            databaseReference.child("notifications").child(tourId).removeValue();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Preference store that maps each switch key to a field on the tournament node; only booleans
     * are handled, and unlisted keys are ignored.
     */
    public static class DataStore extends PreferenceDataStore {

        /**
         * Set once by the constructor and used as the child key in every write.
         */
        private String tourId;

        public DataStore(String tourId) {
            this.tourId = tourId;
        }

        @Override
        public void putBoolean(String key, boolean value) {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
            switch (key) {
                case "allowPeakLineup":
                    databaseReference.child("tournaments").child(tourId).child("allowPeakLineup").setValue(value);
                    break;

                case "allowEditLineup":
                    databaseReference.child("tournaments").child(tourId).child("allowEditLineup").setValue(value);
                    break;

                case "showOnStream":
                    databaseReference.child("tournaments").child(tourId).child("showOnStream").setValue(value);
                    // Turning streaming on also adds the tournament to the tournamentOnStream
                    // index and stamps lastUpdate in local time; turning it off removes it from
                    // that index and leaves lastUpdate as it was.
                    if (value) {
                        databaseReference.child("tournamentOnStream").child(tourId).setValue(value);

                        // generate update time, time format in 24 hours
                        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
                        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(time);
                    }
                    else {
                        databaseReference.child("tournamentOnStream").child(tourId).removeValue();
                    }
                    break;

                case "showCurrRoundImpVp":
                    databaseReference.child("tournaments").child(tourId).child("showCurrRoundImpVp").setValue(value);
                    break;

                case "showCurrRoundBoards":
                    databaseReference.child("tournaments").child(tourId).child("showCurrRoundBoards").setValue(value);
                    break;

                case "allowInputLinkBBO":
                    databaseReference.child("tournaments").child(tourId).child("allowInputLinkBBO").setValue(value);
                    break;

                case "activateButler":
                    databaseReference.child("tournaments").child(tourId).child("activateButler").setValue(value);
                    // Butler also sets showMP and scoring; writing null removes those two fields
                    // when it is switched off.
                    databaseReference.child("tournaments").child(tourId).child("showMP").setValue(value ? true : null);
                    databaseReference.child("tournaments").child(tourId).child("scoring").setValue(value ? "Butler" : null);
                    break;

                case "miniBridge":
                    databaseReference.child("tournaments").child(tourId).child("miniBridge").setValue(value);
                    break;
            }
        }
    }
}
