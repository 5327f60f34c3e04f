/*
 * Hosts a tabbed ViewPager whose pages come from TeamDevicePagerAdapter. The TabLayout builds its
 * tabs from that adapter.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamDevicePagerAdapter;

public class TeamDevicePagerFragment extends Fragment {

    public TeamDevicePagerFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fixed_tab_pager, container, false);
        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // kept and restored along with it.
        TeamDevicePagerAdapter adapter = new TeamDevicePagerAdapter(getChildFragmentManager());
        ViewPager pager = view.findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        return view;
    }
}
