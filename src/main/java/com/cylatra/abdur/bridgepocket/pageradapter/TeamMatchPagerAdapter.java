package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.TeamMatchFragment;

import java.util.List;

/**
 * One TeamMatchFragment per entry of roundList ("Round N"). The list is held by reference: the
 * host clears and refills it, then calls notifyDataSetChanged.
 */
public class TeamMatchPagerAdapter extends FragmentStatePagerAdapter {
    private List<String> roundList;

    public TeamMatchPagerAdapter(FragmentManager fm, List<String> roundList) {
        super(fm);
        this.roundList = roundList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamMatchFragment.newInstance(roundList.get(position), roundList);
    }

    /**
     * The round list is rebuilt on every maxRound change, so pages are always rebuilt.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return roundList.get(position);
    }

    @Override
    public int getCount() {
        return roundList.size();
    }
}
