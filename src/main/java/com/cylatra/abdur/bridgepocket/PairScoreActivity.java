package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.adapter.AllScoreRoundAdapter;
import com.cylatra.abdur.bridgepocket.fragment.MyScoreFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores of a pair tournament. A pair gets two fixed tabs: its own scores (MyScoreFragment) and all
 * scores by round and board. The director and kibitzers get all scores only. The fragments read
 * ID, PAIR_ID, MOVEMENT, SCORING, LOW, BOARD, CURRENT_ROUND and SHOW_MP from this intent, and the
 * director's edit reuses it for InputContractActivity, so DROP_AMOUNT and MINI_BRIDGE pass on too.
 */
public class PairScoreActivity extends AppCompatActivity {
    private View container, vAllScore;
    private List<String> roundList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_score);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String pairId = getIntent().getStringExtra("PAIR_ID");
        String movement = getIntent().getStringExtra("MOVEMENT");
        String currentRound = getIntent().getStringExtra("CURRENT_ROUND");

        // Swiss scores are kept per round, so there is a tab for each round up to the current one.
        // Other movements keep boards across rounds, so one page shows them all.
        if (movement.contains("swiss_")) {
            for (int i = 1; i <= Integer.parseInt(currentRound); i++) {
                roundList.add(String.valueOf(i));
            }
        } else {
            roundList.add(currentRound);
        }
        AllScoreRoundAdapter pagerAdapter = new AllScoreRoundAdapter(getSupportFragmentManager(), roundList);
        ViewPager viewPager = findViewById(R.id.viewPagerRound);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabsRound);
        tabs.setupWithViewPager(viewPager);
        tabs.setVisibility(movement.contains("swiss_") ? View.VISIBLE : View.GONE);
        viewPager.setCurrentItem(roundList.size() - 1);

        container = findViewById(R.id.container);
        vAllScore = findViewById(R.id.vAllScore);
        TabLayout tabsScore = findViewById(R.id.tabsScore);
        if (pairId.equals(PairDirectorActivity.KEY_DIRECTOR) || pairId.equals(PairKibitzerActivity.KEY_KIBITZER)) {
            tabsScore.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MyScoreFragment()).commit();
        }
        tabsScore.addTab(tabsScore.newTab().setText("My Score"));
        tabsScore.addTab(tabsScore.newTab().setText("All Score"));
        vAllScore.setVisibility(View.GONE);
        tabsScore.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                container.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                vAllScore.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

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
}
