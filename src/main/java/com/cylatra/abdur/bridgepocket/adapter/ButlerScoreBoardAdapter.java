/*
 * Feeds a ViewPager with one ButlerScoreListFragment page for each string in list, each built from
 * the shared round together with that string, and uses the string itself as the page's title. The
 * page count follows the list size.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.ButlerScoreListFragment;

import java.util.List;

public class ButlerScoreBoardAdapter extends FragmentPagerAdapter {
    private List<String> list;
    private String round;

    public ButlerScoreBoardAdapter(FragmentManager fm, String round, List<String> list) {
        super(fm);
        this.list = list;
        this.round = round;
    }

    @Override
    public Fragment getItem(int position) {
        return ButlerScoreListFragment.newInstance(round, list.get(position));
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
