/*
 * Feeds a ViewPager with one ButlerScoreRoundFragment page for each string in list, built from
 * that string, which also serves as the page title, and the page count is the list size.
 * FragmentPagerAdapter calls getItem only when no fragment for that page is already held.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.ButlerScoreRoundFragment;

import java.util.List;

public class ButlerScoreRoundAdapter extends FragmentPagerAdapter {
    private List<String> list;

    public ButlerScoreRoundAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return ButlerScoreRoundFragment.newInstance(list.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
