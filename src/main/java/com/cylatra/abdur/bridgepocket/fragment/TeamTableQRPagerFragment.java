/*
 * Puts a tab strip over a ViewPager whose pages come from TeamTableQRPagerAdapter;
 * setupWithViewPager builds the tabs from the adapter's pages and keeps tab selection and swiping
 * in step.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamTableQRPagerAdapter;

public class TeamTableQRPagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.layout_fixed_tab_pager, container, false);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        TeamTableQRPagerAdapter adapter = new TeamTableQRPagerAdapter(getChildFragmentManager());

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
