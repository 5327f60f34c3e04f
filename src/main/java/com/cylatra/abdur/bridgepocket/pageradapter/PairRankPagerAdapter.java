package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.adapter.PairSwissRankAdapter;
import com.cylatra.abdur.bridgepocket.fragment.PairRankFragment;

import java.util.List;
import java.util.Map;

/**
 * One PairRankFragment per entry of roundList ("Round N"), showing adapterMap's adapter for N. Both
 * are held by reference: the host clears and refills them, then calls notifyDataSetChanged.
 */
public class PairRankPagerAdapter extends RoundPagerAdapter {
    private final Map<String, PairSwissRankAdapter> adapterMap;

    public PairRankPagerAdapter(FragmentManager fm, List<String> roundList, Map<String, PairSwissRankAdapter> adapterMap) {
        super(fm, roundList);
        this.adapterMap = adapterMap;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String round = roundList.get(position).replace("Round ", "");
        return PairRankFragment.newInstance(round, adapterMap.get(round));
    }
}
