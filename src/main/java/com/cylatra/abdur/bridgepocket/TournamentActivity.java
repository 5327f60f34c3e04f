/*
 * Main tournament screen: a tab strip linked to a view pager whose pages come from
 * TournamentPagerAdapter, plus a toolbar menu that opens an external help page in a browser or the
 * archived tournament list.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.pageradapter.TournamentPagerAdapter;

public class TournamentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament);

        // remove the toolbar shadow
        getSupportActionBar().setElevation(0);

        TournamentPagerAdapter adapter = new TournamentPagerAdapter(getSupportFragmentManager());
        ViewPager vp = findViewById(R.id.viewPager);
        vp.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tab titles and the selected page come from the adapter through this link.
        tabLayout.setupWithViewPager(vp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_tournament, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Ids not listed fall through to the default handling; the listed ones also return the
        // superclass result.
        switch (menuItem.getItemId()){
            case R.id.menuHelp:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/tournament-help")));
                break;
            case R.id.menuArchive:
                Intent intent = new Intent(this, TournamentArchivedActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
