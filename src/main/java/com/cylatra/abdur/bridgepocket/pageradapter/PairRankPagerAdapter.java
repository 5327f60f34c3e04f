package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cylatra.abdur.bridgepocket.adapter.PairSwissRankAdapter;
import com.cylatra.abdur.bridgepocket.fragment.PairRankFragment;

import java.util.List;
import java.util.Map;

/**
 * One PairRankFragment per entry of roundList ("Round N"), showing adapterMap's adapter for N. Both
 * are held by reference: the host clears and refills them, then calls notifyDataSetChanged.
 */
public class PairRankPagerAdapter extends FragmentStatePagerAdapter {
    private List<String> roundList;
    private Map<String, PairSwissRankAdapter> adapterMap;

    public PairRankPagerAdapter(FragmentManager fm, List<String> roundList, Map<String, PairSwissRankAdapter> adapterMap) {
        super(fm);
        this.roundList = roundList;
        this.adapterMap = adapterMap;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String round = roundList.get(position).replace("Round ", "");
        return PairRankFragment.newInstance(round, adapterMap.get(round));
    }

    /**
     * The host replaces every adapter in adapterMap on each tournament change, so pages are always
     * rebuilt to show the new ones.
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
