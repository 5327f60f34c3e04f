/*
 * Builds a tabbed pager with one tab per round, from round 1 up to the current round read from the
 * hosting activity's intent. The tab strip is shown only when the movement name contains "swiss_";
 * for any other movement it is hidden.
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
import com.cylatra.abdur.bridgepocket.adapter.MyScoreRoundAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyScoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dynamic_tab_pager, container, false);
        String movement = getActivity().getIntent().getStringExtra("MOVEMENT");
        String currentRound = getActivity().getIntent().getStringExtra("CURRENT_ROUND");

        List<String> roundList = new ArrayList<>();
        // The adapter is created with an empty list. The list is filled further down, and the
        // adapter is notified after that.
        final MyScoreRoundAdapter adapter = new MyScoreRoundAdapter(getChildFragmentManager(), roundList);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        if (movement.contains("swiss_")) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        roundList.clear();
        // With CURRENT_ROUND "3" the loop adds "1", "2", "3". A value of "0" leaves the list
        // empty, and a non-numeric value makes parseInt throw NumberFormatException.
        for (int i = 1; i <= Integer.parseInt(currentRound); i++) {
            roundList.add(String.valueOf(i));
        }
        // The round list was filled after setAdapter, so the adapter is told here that its data
        // changed.
        adapter.notifyDataSetChanged();

        return view;
    }

}
