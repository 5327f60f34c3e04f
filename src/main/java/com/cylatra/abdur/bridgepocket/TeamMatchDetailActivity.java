/*
 * Hosts a tabbed view of a team match's details: TMDetailPagerAdapter supplies the pages, the
 * TabLayout follows the ViewPager, and the Up arrow closes the activity.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.pageradapter.TMDetailPagerAdapter;

import java.util.Objects;

public class TeamMatchDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_match_detail);

        // requireNonNull fails fast if the theme provides no action bar, so the following
        // unchecked call can use it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        TMDetailPagerAdapter pagerAdapter = new TMDetailPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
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
