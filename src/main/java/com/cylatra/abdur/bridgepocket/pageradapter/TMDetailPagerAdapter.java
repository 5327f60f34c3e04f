/*
 * Supplies the two pages of a view pager: position 0 gets a new TeamMatchDetailFragment and any
 * other position a TeamBoardFragment, each titled from a string resource through the stored
 * context. The count is fixed at two, so the pager only asks for positions 0 and 1.
 */
package com.cylatra.abdur.bridgepocket.pageradapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.fragment.TeamBoardFragment;
import com.cylatra.abdur.bridgepocket.fragment.TeamMatchDetailFragment;

/**
 * The two tabs of TeamMatchDetailActivity: the match (IMP, VP and both line-ups) and its boards.
 * Both pages read everything from the activity's intent.
 */
public class TMDetailPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept only so getPageTitle can resolve the tab titles from string resources on each call.
     */
    private final Context context;

    public TMDetailPagerAdapter(Context context, @NonNull FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position but 0 falls to the boards page; with getCount at 2 that is position 1.
        return position == 0 ? new TeamMatchDetailFragment() : new TeamBoardFragment();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_match : R.string.tab_boards);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
