/*
 * Feeds a pager one AllScoreRoundFragment per round in the list, each titled with the round
 * prefixed by "Round ", so "3" gives "Round 3". The page count follows the list's size.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.AllScoreRoundFragment;

import java.util.List;

public class AllScoreRoundAdapter extends FragmentPagerAdapter {
    private List<String> list;

    public AllScoreRoundAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        this.list = list;
    }


    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The fragment receives only the round string, which is the same value used in the title.
        return AllScoreRoundFragment.newInstance(list.get(position));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return "Round "+list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
