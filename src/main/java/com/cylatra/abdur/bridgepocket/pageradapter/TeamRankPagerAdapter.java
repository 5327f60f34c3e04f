package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.adapter.TeamRankAdapter;
import com.cylatra.abdur.bridgepocket.fragment.TeamRankFragment;

import java.util.List;
import java.util.Map;

/**
 * One TeamRankFragment per entry of roundList ("Round N"), with the adapter that adapterMap holds
 * under the bare round number. Both are held by reference: the host refills them, then calls
 * notifyDataSetChanged.
 */
public class TeamRankPagerAdapter extends RoundPagerAdapter {
    private final Map<String, TeamRankAdapter> adapterMap;

    public TeamRankPagerAdapter(FragmentManager fm, List<String> roundList, Map<String, TeamRankAdapter> adapterMap) {
        super(fm, roundList);
        this.adapterMap = adapterMap;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String round = roundList.get(position).replace("Round ", "");
        return TeamRankFragment.newInstance(round, adapterMap.get(round));
    }
}
