package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One page per entry of roundList ("Round N"), titled by it. The list is held by reference: the
 * host clears and refills it (and what the pages show), then calls notifyDataSetChanged, so pages
 * are always rebuilt.
 */
public abstract class RoundPagerAdapter extends FragmentStatePagerAdapter {
    protected final List<String> roundList;

    public RoundPagerAdapter(FragmentManager fm, List<String> roundList) {
        super(fm);
        this.roundList = roundList;
    }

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
