/*
 * Hosts a tabbed monitor screen: TeamTableMonitorPagerAdapter supplies the pages, and the tab
 * strip is linked to the pager.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamTableMonitorPagerAdapter;

import java.util.Objects;

public class TeamTableMonitorActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_team_table_monitor);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setElevation(0);
    ViewPager viewPager;
    TeamTableMonitorPagerAdapter adapter;

    //Initializing viewPager
    adapter = new TeamTableMonitorPagerAdapter(getSupportFragmentManager());
    viewPager = findViewById(R.id.viewPager);

    //Adding adapter to pager
    viewPager.setAdapter(adapter);

    //Initializing tab layout
    TabLayout tabLayout = findViewById(R.id.tabs);
    // setupWithViewPager builds one tab per adapter page, takes the tab titles from the adapter,
    // and keeps tab selection and swiping in step.
    tabLayout.setupWithViewPager(viewPager);
  }
}
