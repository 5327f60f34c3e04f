/*
 * Feeds a pager one page per entry of the given list. Each page is an AllScoreListFragment built
 * from the fixed round and that entry, and the entry itself doubles as the tab title.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.AllScoreListFragment;

import java.util.List;

public class AllScoreBoardAdapter extends FragmentPagerAdapter {
    private List<String> list;
    private String round;

    public AllScoreBoardAdapter(FragmentManager fm, String round, List<String> list) {
        super(fm);
        this.list = list;
        this.round = round;
    }


    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks for a page only when it needs one, and position always lies within the
        // list's current size.
        return AllScoreListFragment.newInstance(round, list.get(position));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
