/*
 * Lists one tournament's team requests in a RecyclerView, read live from teamsRequest/<tourId> and
 * sorted by team name. onCreate builds the adapter around teamList before loadTeams attaches its
 * listener. Each callback then clears and refills that same list in place, and
 * notifyDataSetChanged makes the adapter show it. Players and officials are rebuilt from child
 * maps of user id to name. A second listener on the connection state toggles an offline notice,
 * onDestroy removes both listeners, and lastUpdate stamps the tournament's lastUpdate field with
 * the current time.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.TeamRequestAdapter;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TeamRequestActivity extends AppCompatActivity {
    private DatabaseReference databaseReference;
    private String tourId;
    private TeamRequestAdapter teamAdapter;
    /**
     * Shared with teamAdapter and only ever cleared and refilled, never reassigned, so the adapter
     * keeps seeing it.
     */
    private List<Team> teamList = new ArrayList<>();
    private ValueEventListener teamsListener;
    private ValueEventListener connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_request);

        //setup back button to activity title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get databasereference
        databaseReference = FirebaseDatabase.getInstance().getReference();

        //get tournament id
        tourId = getIntent().getStringExtra("ID");

        // Must run before loadTeams, so that teamAdapter exists when the first callback notifies
        // it.
        setRecyclerView();

        //check connection
        checkConnection();

        //populate list with team requests from database
        loadTeams();
    }

    public void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);//dont change layout

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        teamAdapter = new TeamRequestAdapter(teamList, this);
        rv.setAdapter(teamAdapter);

    }

    public void loadTeams() {
        // The listener stays attached until the activity is destroyed, and every change rebuilds the whole list.
        teamsListener = databaseReference.child("teamsRequest").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                teamList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Team team = ds.getValue(Team.class);
                    if (team == null) {
                        // A child that cannot map to Team ends the whole callback. The list then
                        // keeps only the teams read so far, with no sorting and no adapter
                        // refresh.
                        return;
                    }
                    team.setId(ds.getKey());

                    List<User> playerList = new ArrayList<>();
                    for (DataSnapshot ds2 : ds.child("players").getChildren()) {
                        User user = new User();
                        user.setUserId(ds2.getKey());
                        // Each players or officials child holds a name under a user id key;
                        // toString turns whatever type is stored into the name.
                        user.setName(ds2.getValue().toString());
                        playerList.add(user);
                    }
                    team.setPlayerList(playerList);

                    List<User> officialList = new ArrayList<>();
                    for (DataSnapshot ds2 : ds.child("officials").getChildren()) {
                        User user = new User();
                        user.setUserId(ds2.getKey());
                        user.setName(ds2.getValue().toString());
                        officialList.add(user);
                    }
                    team.setOfficialList(officialList);

                    teamList.add(team);
                }

                // Sorts by teamName ascending with String.compareTo, which is case-sensitive, so
                // "Zeta" sorts before "alpha".
                Collections.sort(teamList, (t1, t2) -> t1.getTeamName().compareTo(t2.getTeamName()));
                teamAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //change last update on table "tournaments"
    public void lastUpdate() {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // The timestamp is text in yyyy-MM-dd HH:mm, precise to the minute and formatted in the
        // default locale.
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(date);
    }

    public void checkConnection() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The offline notice is visible only while the client reports it is disconnected.
                boolean connected = snapshot.getValue(Boolean.class);
                View text = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    text.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    text.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed from the same references they were added to, before
        // super.onDestroy.
        if (teamsListener != null) {
            databaseReference.child("teamsRequest").child(tourId).removeEventListener(teamsListener);
        }
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //handle back button
        if (id == android.R.id.home) {
            finish();
            // Returns true to mark the up arrow as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
