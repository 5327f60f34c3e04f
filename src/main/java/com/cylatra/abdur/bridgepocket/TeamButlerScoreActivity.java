/*
 * Shows Butler score pages for a tournament, one tab per round, and keeps the selected tab on the
 * current round. On each resume it watches tournaments/<id>/maxRound. Every change to that value
 * rebuilds the round titles, notifies the pager and then reattaches a listener on currentRound,
 * which moves the tabs to that round's page. onPause detaches both listeners, so they are attached
 * again on the next resume.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.ButlerScoreRoundAdapter;

import java.util.ArrayList;
import java.util.List;

public class TeamButlerScoreActivity extends AppCompatActivity {
    private TabLayout tabs;
    private ViewPager viewPager;
    private ButlerScoreRoundAdapter pagerAdapter;
    /**
     * Tab titles, filled in place by loadMaxRounds; the same list instance is passed to the pager
     * adapter.
     */
    private List<String> roundList = new ArrayList<>();
    private String tourId;
    private DatabaseReference databaseReference;
    private ValueEventListener maxRoundListener, currentRoundListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_butler_score);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");
        pagerAdapter = new ButlerScoreRoundAdapter(getSupportFragmentManager(), roundList);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMaxRounds();
    }

    public void loadMaxRounds() {
        maxRoundListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                roundList.clear();
                if (dataSnapshot.getValue() != null) {
                    // The value is parsed from its string form. "4" gives Round 1..Round 4, and a
                    // missing value leaves no tabs.
                    for (int i = 0; i < Integer.parseInt(dataSnapshot.getValue().toString()); i++) {
                        roundList.add("Round " + (i + 1));
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                // The current-round listener is attached after the tabs exist, so its page
                // selection has a target.
                loadCurrentRound();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseReference.child("tournaments").child(tourId).child("maxRound").addValueEventListener(maxRoundListener);
    }

    public void loadCurrentRound() {
        // The previous listener is removed first, because every maxRound change calls this method
        // again.
        if (currentRoundListener != null)
            databaseReference.child("tournaments").child(tourId).child("currentRound").removeEventListener(currentRoundListener);
        currentRoundListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // currentRound is 1-based, so "2" selects page index 1.
                    selectPage(Integer.parseInt(dataSnapshot.getValue().toString()) - 1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseReference.child("tournaments").child(tourId).child("currentRound").addValueEventListener(currentRoundListener);
    }

    void selectPage(int pageIndex) {
        tabs.setScrollPosition(pageIndex, 0f, true);
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with the attach in onResume, so each resume starts with no listeners left over
        // from the last one.
        if (maxRoundListener != null)
            databaseReference.child("tournaments").child(tourId).child("maxRound").removeEventListener(maxRoundListener);
        if (currentRoundListener != null)
            databaseReference.child("tournaments").child(tourId).child("currentRound").removeEventListener(currentRoundListener);
        super.onPause();
    }
}
