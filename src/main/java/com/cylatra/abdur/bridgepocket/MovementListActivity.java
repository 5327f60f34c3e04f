/*
 * Builds the movement library's tabs from the keys of movechoose. A value listener copies those
 * keys into pairCountList and notifies the pager adapter. The adapter then makes one
 * MovementListFragment per key, titled "<key> Pairs". The listener is registered in onCreate and
 * removed in onDestroy using the same path and instance.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.fragment.MovementListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The movement library: one tab per pair count found under "movechoose", each listing the
 * movements for that count. Admins (IS_ADMIN) also get a button that opens the movement creator.
 */
public class MovementListActivity extends AppCompatActivity {

    /**
     * This list is shared by the listener and the adapter. The adapter reads it by position, so it
     * must be refilled before notifyDataSetChanged is called.
     */
    private final List<String> pairCountList = new ArrayList<>();
    private DatabaseReference databaseReference;
    private ValueEventListener pairCountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_list);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // Pages are rebuilt on every change, so a new pair count may land between existing tabs.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // With keys "4" and "6", position 1 gets a fragment for "6" and the tab title "6
                // Pairs".
                return MovementListFragment.newInstance(pairCountList.get(position));
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return pairCountList.get(position) + " Pairs";
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Reporting no fixed position makes ViewPager destroy every current page on each
                // notify and request it again from getItem. Without this, a page could keep
                // showing the count that used to sit at its position.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                // Zero pair counts give zero tabs until the first snapshot arrives.
                return pairCountList.size();
            }
        };
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Only the visibility depends on IS_ADMIN. Without the extra, the button keeps whatever
        // visibility the layout gives it.
        if (getIntent().getBooleanExtra("IS_ADMIN", false)) {
            fab.setVisibility(View.VISIBLE);
        }
        fab.setOnClickListener(v -> startActivity(new Intent(this, CreateMovementActivity.class)));

        // The keys of "movechoose" are the pair counts, in the database's key order.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The listener is held in a field so onDestroy can remove this same instance.
        pairCountListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot carries the full movechoose node, so clearing first keeps keys
                // that have been removed from lingering as tabs.
                pairCountList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    pairCountList.add(ds.getKey());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        databaseReference.child("movechoose").addValueEventListener(pairCountListener);
    }

    @Override
    protected void onDestroy() {
        // A new reference to the same movechoose path, together with the stored listener,
        // identifies the registration to remove.
        databaseReference.child("movechoose").removeEventListener(pairCountListener);
        super.onDestroy();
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
