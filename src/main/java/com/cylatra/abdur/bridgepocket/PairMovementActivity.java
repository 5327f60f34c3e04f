/*
 * Shows a tabbed pager of tournament rounds, one tab for each round from 1 up to the MAX_ROUND
 * extra, and opens on the CURRENT_ROUND tab. onCreate fills roundList, which the pager adapter
 * holds, and then selects the tab. checkConnection attaches a database connection listener that
 * shows or hides an offline notice until onDestroy removes it.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.pageradapter.MovementViewRoundsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PairMovementActivity extends AppCompatActivity {
    /**
     * Passed to the pager adapter at construction and filled in place afterwards, so the adapter
     * only sees the rounds after notifyDataSetChanged.
     */
    private final List<String> roundList = new ArrayList<>();
    private MovementViewRoundsPagerAdapter pagerAdapter;
    private DatabaseReference connectedRef;
    private ValueEventListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_movement);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new MovementViewRoundsPagerAdapter(getSupportFragmentManager(), roundList);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        String round = getIntent().getStringExtra("CURRENT_ROUND");
        String maxRound = getIntent().getStringExtra("MAX_ROUND");

        // With no MAX_ROUND extra the count stays 0 and the pager gets no tabs.
        long m = 0;
        if (maxRound != null) {
            m = Long.parseLong(maxRound);
        }
        roundList.clear();
        // Round labels are 1-based, so a MAX_ROUND of "3" yields "1", "2" and "3".
        for (int i = 0; i < m; i++) {
            roundList.add(String.valueOf(i + 1));
        }
        pagerAdapter.notifyDataSetChanged();
        // The extra is 1-based while pager positions start at 0, so round "2" selects position 1.
        // CURRENT_ROUND must hold a number, because parseInt throws on null or on non-numeric
        // text.
        int currRound = Integer.parseInt(round);
        currRound -= 1;
        tabLayout.setScrollPosition(currRound, 0.0f, true);
        viewPager.setCurrentItem(currRound);

        checkConnection();
    }

    public void checkConnection() {
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // The listener is kept in a field so onDestroy can detach it; otherwise it would keep
        // firing on connection changes after the screen is gone.
        connectedRef.addValueEventListener(connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing value counts as disconnected, since only Boolean.TRUE passes this
                // check.
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                View check = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    check.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    check.setVisibility(View.VISIBLE);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (connectedRef != null && connectionListener != null) {
            connectedRef.removeEventListener(connectionListener);
        }
        super.onDestroy();
    }
}
