package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.fragment.TeamMatchFragment;

import java.util.List;

/**
 * One TeamMatchFragment per entry of roundList ("Round N"). The round list is rebuilt on every
 * maxRound change, so pages are always rebuilt.
 */
public class TeamMatchPagerAdapter extends RoundPagerAdapter {

    public TeamMatchPagerAdapter(FragmentManager fm, List<String> roundList) {
        super(fm, roundList);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamMatchFragment.newInstance(roundList.get(position), roundList);
    }
}
