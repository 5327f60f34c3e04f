package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.MovementViewRoundsDetailFragment;

import java.util.List;

/**
 * One MovementViewRoundsDetailFragment per round number in roundList, titled "Round N". The list
 * is held by reference: the host fills it, then calls notifyDataSetChanged.
 */
public class MovementViewRoundsPagerAdapter extends FragmentPagerAdapter {
    private final List<String> roundList;

    public MovementViewRoundsPagerAdapter(@NonNull FragmentManager fm, List<String> roundList) {
        super(fm);
        this.roundList = roundList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return MovementViewRoundsDetailFragment.newInstance(roundList.get(position));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return "Round " + roundList.get(position);
    }

    @Override
    public int getCount() {
        return roundList.size();
    }
}
