/*
 * Backs a two-page pager with fixed titles: position 0 creates a new TournamentStreamFragment
 * titled "Stream", and every other position a TournamentJoinedFragment titled "Joined". getCount
 * returns two, so only positions 0 and 1 are requested.
 */
package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.TournamentJoinedFragment;
import com.cylatra.abdur.bridgepocket.fragment.TournamentStreamFragment;

/**
 * The two tournament tabs: the tournaments on stream, and the ones the user has joined.
 */
public class TournamentPagerAdapter extends FragmentPagerAdapter {

    public TournamentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only 0 is tested; the fall-through serves position 1.
        if (position == 0) {
            return new TournamentStreamFragment();
        }
        return new TournamentJoinedFragment();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Stream" : "Joined";
    }

    @Override
    public int getCount() {
        return 2;
    }
}
